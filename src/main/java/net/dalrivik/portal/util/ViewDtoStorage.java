/*
 * Saves and restores one object with Java serialization in the app-private file ViewDto.obj, which
 * each save replaces.
 */
package net.dalrivik.portal.util;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ViewDtoStorage {
	/**
	 * Returns null when the file is missing or unreadable, or when it names a class that cannot be
	 * loaded; callers cast the result themselves.
	 */
	public static Object loadViewDto(Context context) {
		Object dto = null;		
		
		try {
			ObjectInputStream input = new ObjectInputStream(context.openFileInput("ViewDto.obj"));
			dto = input.readObject();
			input.close();

			return dto;
			
		} catch (IOException ex) {
			Logger.logException(ex);
		} catch (ClassNotFoundException ex) {
			Logger.logException(ex);
		}
		
		return dto;
	}

	public static void saveViewDto(Context context, Serializable dto) {
		try {
			ObjectOutputStream output = new ObjectOutputStream(context.openFileOutput("ViewDto.obj", Context.MODE_PRIVATE));
			output.writeObject(dto);
			output.close();
		} catch (FileNotFoundException ex) {
			Logger.logException(ex);
		} catch (IOException ex) {
			Logger.logException(ex);
		}
	}
	
}
