/*
 * Drives PercentageDialog's seek bar: what 1 moves it one step forward, what 2 one step back, and
 * other codes are ignored.
 */
package it.medieval.dualfm;

import android.os.Handler;
import android.os.Message;

final class ProgressHandler extends Handler {
	private PercentageDialog owner;

	ProgressHandler(PercentageDialog owner) {
		this(owner, (byte) 0);
	}

	private ProgressHandler(PercentageDialog owner, byte dummy) {
		this.owner = owner;
	}

	@Override
	public final void handleMessage(Message message) {
		switch (message.what) {
		case 1:
			owner.seekBar.incrementProgressBy(1);
			break;

		case 2:
			owner.seekBar.incrementProgressBy(-1);
			break;
		}
	}
}
