package kr.braronex.app.no1hsk;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.widget.Toast;

import kr.braronex.app.no1hsk.libs.MLOG;

/**
 * Base for the app's fragments: the same toast and dialog helpers as oldsrc/BaseActivity, and
 * finishFragment() to leave the screen.
 */
public class BaseFragment extends Fragment {

	public void showToast(String msg) {
		Toast.makeText(getActivity().getApplicationContext(), msg,
				Toast.LENGTH_SHORT).show();
		MLOG.i(" ", msg);
	}

	public void showDialog(String message) {
		// Built on the activity rather than the application context, since a dialog needs an
		// activity window.
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

		// A null listener means OK just dismisses.
		dialog.setPositiveButton(android.R.string.ok, null);
		dialog.setMessage(message);

		dialog.show();
	}

	public void showDialog(String message, DialogInterface.OnClickListener mOkListener,
						   DialogInterface.OnClickListener mNoListener) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

		dialog.setPositiveButton(android.R.string.ok, mOkListener);
		dialog.setNegativeButton(android.R.string.no, mNoListener);
		dialog.setMessage(message);

		dialog.show();
	}

	/**
	 * Screens are swapped in with replace + addToBackStack, so popping the back stack takes this
	 * fragment off and brings back the one it replaced. Does nothing once detached.
	 */
	public void finishFragment() {
		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			fm.popBackStack();
		}
	}
}
