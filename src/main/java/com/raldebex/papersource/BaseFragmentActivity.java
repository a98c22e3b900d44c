package com.raldebex.papersource;

import android.support.v4.app.FragmentActivity;

/**
 * 带 support Fragment 的界面的基类。不覆盖 onActivityResult：Fragment 的结果靠 FragmentActivity 自己分发。
 */
public class BaseFragmentActivity extends FragmentActivity {

}
