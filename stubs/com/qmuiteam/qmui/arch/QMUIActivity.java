// Stand-in for QMUI arch's com.qmuiteam.qmui.arch.QMUIActivity (arch module not served): the base AppCompatActivity.
package com.qmuiteam.qmui.arch;

import androidx.appcompat.app.AppCompatActivity;

public class QMUIActivity extends AppCompatActivity {
}
