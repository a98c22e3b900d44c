package com.raldebex.papersource;

import android.app.Activity;

/**
 * 普通界面的基类：目前不加任何行为，子类按 Activity 的方式使用和覆盖生命周期方法。
 */
public class BaseActivity extends Activity {

}
