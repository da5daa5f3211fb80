/*
 * Routes taps on the main screen's tool buttons and page buttons according to the activity's mode.
 * In help mode each button shows its help text. In setup mode a button rotates, deletes or anchors
 * the selected pilot, toggles help or switches page. In any other mode taps are ignored. All state
 * lives in the MainActivity passed in: the pilot list in its config, the matching child views in
 * its layout and the selected index, which must stay in step with each other.
 */
package com.dalnelio.irpilot;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

/**
 * 
 * Implements buttons activity
 * 
 */

public class ClickListener implements View.OnClickListener {
	/**
	 * The activity whose mode, views and pilot data every handler reads and changes.
	 */
	private MainActivity ta = null;

	public ClickListener(MainActivity ta) {
		this.ta = ta;
	}

	/**
	 * In help mode, taps show a help dialog instead of acting. Only the help button still
	 * toggles, so the user can leave help mode. Setup mode performs the actions, and any other mode
	 * ignores all taps.
	 */
	@Override
	public void onClick(View view) {

		if (ta.getMode() == MainActivity.MODE_HELP) {
			switch (view.getId()) {
			case R.id.imageHelpView:
				helpSwitch();
				break;
			case R.id.imgRotateView:
				ta.showHelp(R.string.help5t, R.string.help5);
				break;
			case R.id.imgDelView:
				ta.showHelp(R.string.help1t, R.string.help1);
				break;
			case R.id.imgAnchView:
				ta.showHelp(R.string.help_ancht, R.string.help_anch);
				break;
			case R.id.btnPage1:
			case R.id.btnPage2:
			case R.id.btnPage3:
			case R.id.btnPage4:
			case R.id.btnPage5:
			case R.id.btnPage6:
				ta.showHelp(R.string.help_paget, R.string.help_page);
				break;
			default:
				break;
			}
		} else if (ta.getMode() == MainActivity.MODE_SETUP) {
			switch (view.getId()) {
			case R.id.imageHelpView:
				helpSwitch();
				break;
			case R.id.imgRotateView:
				rotatePilot();
				break;
			case R.id.imgDelView:
				deletePilot();
				break;
			case R.id.imgAnchView:
				anchorSwitch();
				break;
			// The six page buttons map to page indexes 0 to 5.
			case R.id.btnPage1:
				ta.setCurrentPage(0);
				break;
			case R.id.btnPage2:
				ta.setCurrentPage(1);
				break;
			case R.id.btnPage3:
				ta.setCurrentPage(2);
				break;
			case R.id.btnPage4:
				ta.setCurrentPage(3);
				break;
			case R.id.btnPage5:
				ta.setCurrentPage(4);
				break;
			case R.id.btnPage6:
				ta.setCurrentPage(5);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Asks for confirmation first, and does nothing when no pilot is selected (index below zero).
	 */
	private void deletePilot() {
		if (ta.selPilotIdxGet() >= 0) {
			AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(ta);
			alertDialog2.setTitle(R.string.dialog1t);
			alertDialog2.setMessage(R.string.dialog1);
			alertDialog2.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			alertDialog2.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (ta.cfg.getList().size() > 0) {
								int selPilotIdx = ta.selPilotIdxGet();
								// The config entry and the layout child at the same index are
								// removed together, so the list and the views stay aligned.
								ta.cfg.getList().remove(selPilotIdx);
								ta.thLayout
										.removeViewAt(selPilotIdx);
								// When the last entry was removed, the selection steps back one
								// place. For example, with three pilots and index 2 selected, the
								// size becomes 2 and the index becomes 1. Deleting the only pilot
								// leaves index -1.
								if (ta.cfg
										.getList()
										.size() == selPilotIdx) {
									ta.selPilotIdxSet(selPilotIdx - 1);
								}
								// With no pilots left, the load button is disabled and hidden.
								if (ta.cfg.getList().size() == 0) {
									Button buttonLoadLirc = (Button) ta
											.findViewById(R.id.btnLoadLirc2);
									buttonLoadLirc.setEnabled(false);
									buttonLoadLirc.setVisibility(View.INVISIBLE);
								}
								ta.showSelectedPilot();
							}
						}
					});
			alertDialog2.show();
		}
	}

	/**
	 * Toggles between setup and help mode. Entering help also shows the general help text, and the
	 * icon shows which mode is active.
	 */
	private void helpSwitch() {
		if (ta.getMode() == MainActivity.MODE_SETUP) {
			ta.setMode(MainActivity.MODE_HELP);
			ta.helpImgView.setImageResource(R.drawable.blue100qm);
			ta.showHelp(R.string.help0t, R.string.help0);
		} else {
			ta.setMode(MainActivity.MODE_SETUP);
			ta.helpImgView.setImageResource(R.drawable.blue100qmgr);
		}
	}

	private void rotatePilot() {
		if (ta.selPilotIdxGet() >= 0) {
			int curRot = ta.drawView.selectedPilot.getRotation();
			// Rotation cycles through four steps, so 3 wraps to 0.
			curRot = (curRot + 1) % 4;
			ta.drawView.selectedPilot.setRotation(curRot);
			ta.drawView.invalidate();

		}
	}
	
	/**
	 * Flips the activity's anchor flag and swaps the icon to match it.
	 */
	private void anchorSwitch(){
		ta.isAnchor = !ta.isAnchor;
		if (ta.isAnchor) {
			ta.anchorImgView.setImageResource(R.drawable.blue100anchor);
		} else {
			ta.anchorImgView.setImageResource(R.drawable.blue100anchorgr);
		}
	}
}
