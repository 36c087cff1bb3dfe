package kr.braronex.app.no1hsk.oldsrc;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import kr.braronex.app.no1hsk.BaseFragment;
import kr.braronex.app.no1hsk.R;

public class ServiceCenterFragment extends BaseFragment {

	Button mContactus, mFAQ, mCallUs;
	FragmentManager mFragmentManager;
	FragmentTransaction mFragmentTransaction;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_servicecenter, container,
				false);

		mContactus = (Button) v.findViewById(R.id.btnContactsUs);
		mFAQ = (Button) v.findViewById(R.id.btnFAQ);
		mCallUs = (Button) v.findViewById(R.id.btnCallUs);

		mContactus.setOnClickListener(mContactClickListener);
		mFAQ.setOnClickListener(mContactClickListener);
		mCallUs.setOnClickListener(mContactClickListener);

		return v;
	}

	View.OnClickListener mContactClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.btnContactsUs:

				ContactUsFragment contactfragment = new ContactUsFragment();
				Bundle bundle = new Bundle();
				contactfragment.setArguments(bundle);

				mFragmentManager = getFragmentManager();
				mFragmentTransaction = mFragmentManager.beginTransaction();
				mFragmentTransaction.replace(R.id.container, contactfragment);
				mFragmentTransaction.addToBackStack(null);
				mFragmentTransaction.commit();

				break;
	
			case R.id.btnCallUs:
				
				showDialog(
						"고객 센터\r\u0002-555-0100\r\n운영시간 : 주중 09 ~ 18",
						mCallOnClickListener, null);
				break;

			default:
				break;
			}
		}
	};

	DialogInterface.OnClickListener mCallOnClickListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int select) {

			Uri url = Uri.parse("tel:01012345678");
			Intent intent = new Intent(Intent.ACTION_CALL, url);
			getActivity().startActivity(intent);

		}

	};

}
