package com.obrario.billing;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

// A random id of this installation, written once to the app's files folder and read back afterwards.
public class Installation {
	private final static String INSTALLATION = "INSTALLATION";

	public synchronized static String id(Context context) {
		File file = new File(context.getFilesDir(), INSTALLATION);
		try {
			if (!file.exists()) {
				Files.write(file.toPath(), UUID.randomUUID().toString().getBytes());
			}
			return new String(Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
