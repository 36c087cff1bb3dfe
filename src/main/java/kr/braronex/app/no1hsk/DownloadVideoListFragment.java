package kr.braronex.app.no1hsk;

public class DownloadVideoListFragment extends VideoListFragment {

	public DownloadVideoListFragment() // must has this constructor for instance
										// recovering on rotation.
	{
	}

	public DownloadVideoListFragment(String lec_no) {
		super(lec_no);
		// This list does not show the network error view.
		setUseNetworkErrorView(false);
	}
}
