/*
 * QR scan screen for MainActivity, with unchanged CaptureActivity behaviour.
 */
package jp.co.drateren.senryaku.sqrreader.activity;

import com.journeyapps.barcodescanner.CaptureActivity;

public class NormalCaptureActivity extends CaptureActivity {}
