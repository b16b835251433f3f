// Stand-in for the Umeng update check's listener: hears the status of a check (0 update, 1 none,
// 3 time out) and the answer, if any.
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
