/*
 * Scanner screen that accepts a decoded barcode only when its text passes the check chosen by the
 * caller's format extra.
 */
package br.com.briverio.scanner;

import ekey.device.KeyDevice;

import capture.BaseScannerActivity;

import app.model.AccessMessage;

import com.google.zxing.Result;

import validation.CodeValidator;

import activation.ActivationCodes;

public final class ScannerActivity extends BaseScannerActivity
{
	// Accepts a scanned code only when it matches the format requested through the "format" extra
	@Override
	protected boolean acceptsScanResult(Result result) {
		String format = getIntent().getStringExtra("format");
		if ("activate".equals(format)) {
			return ActivationCodes.isValidCode(result.getText());
		}
		if ("invite".equals(format)) {
			try {
				// A parse exception counts as a rejection instead of ending the scan with an
				// error.
				return AccessMessage.parseUrl(result.getText()) != null || CodeValidator.isValidCode(result.getText());
			} catch (Exception e) {
				return false;
			}
		}
		if ("device".equals(format)) {
			return KeyDevice.parseSid(result.getText()) > 0;
		}
		if ("certificate".equals(format)) {
			return ActivationCodes.isValidCode(result.getText());
		}
		if ("portal.example".equals(format)) {
			// Only text under that exact URL prefix passes.
			return result.getText().startsWith("https://portal.example/");
		}
		// A missing or unknown format rejects every code.
		return false;
	}
}
