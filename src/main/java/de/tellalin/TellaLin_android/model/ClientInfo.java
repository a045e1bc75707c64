/*
 * Groups the user, device and client identifiers with a device name as plain strings.
 */
package de.tellalin.TellaLin_android.model;

public class ClientInfo  {
	
	public String Userid = "";
	public String DeviceId = "";
	public String ClientId = "";
	public String DeviceName = "";

}
