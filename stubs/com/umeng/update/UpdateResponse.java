// Stand-in for the Umeng update check's answer. There is no update server, so no answer carries
// an update and nothing in the app reads one.
package com.umeng.update;

public class UpdateResponse {
}
