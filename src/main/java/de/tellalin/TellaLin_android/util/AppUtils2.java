package de.tellalin.TellaLin_android.util;

import java.util.UUID;

public class AppUtils2 {

	// new unique id of 32 hex characters (the models reject shorter ids)
	public static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
