package com.cn.vellarex.ebook;

import android.app.Activity;

/**
 * Base of the reading, note and download screens. It sets no content view, so subclasses may
 * call requestWindowFeature after super.onCreate.
 */
public class SupperActivity extends Activity {
}
