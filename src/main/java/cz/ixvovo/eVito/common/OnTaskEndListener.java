/*
 * Callback that receives which task finished and its integer result.
 */
package cz.ixvovo.eVito.common;

public interface OnTaskEndListener {
	
	
	public enum Task {
		Register, ActivateCode, SendUserDetails, UserDevices, PairDevice, DeleteUserDevice
	} 
	
	public void onTaskEnd(Task task, int result);
	
	
}
