/*
 * Concrete activity that inherits all web page behaviour from HXBaseWebViewActivity without
 * changes.
 */
package com.galmetix.haixiu.webview;

public class HXWebViewActivity extends HXBaseWebViewActivity {
}
