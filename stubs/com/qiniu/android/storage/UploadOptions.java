/* Stand-in for the Qiniu SDK's UploadOptions (not served as a usable build): upload settings; the app passes none. */
package com.qiniu.android.storage;

public class UploadOptions {
}
