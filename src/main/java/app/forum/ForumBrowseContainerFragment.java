/*
 * Hosts the forum browse screen for one module inside a child frame. The module id is read from
 * the arguments in onCreateView. A zero-delay post then adds a ForumBrowseFragment carrying that
 * id, once per child fragment manager. Each resume makes the menu visible and registers a back
 * callback with the MainActivity host.
 */
package app.forum;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alasmarcompany.app.latest.fashion.trends.R;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import com.appyet.activity.MainActivityCallback;
import app.util.ErrorLogger;

public class ForumBrowseContainerFragment extends Fragment {
	public long moduleId;
	public ApplicationContext appContext;

	public long getModuleId() {
		return moduleId;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			Handler handler = new Handler();
			// With a delay of 0 the runnable runs after the current message, so the child
			// transaction is committed after onActivityCreated returns. isAdded guards against the
			// fragment being detached in between.
			handler.postDelayed(new Runnable() {
				public void run() {
					if (!isAdded()) {
						return;
					}
					// Runs only when findFragmentByTag returns null for the tag also used below, so running this
					// again does not stack a second ForumBrowseFragment.
					if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null) {
						Fragment fragment = new ForumBrowseFragment();
						Bundle args = new Bundle();
						// The ModuleId key matches the one this container itself reads from its
						// own arguments.
						args.putLong("ModuleId", getModuleId());
						fragment.setArguments(args);
						fragment.setRetainInstance(true);

						FragmentTransaction ft = getChildFragmentManager().beginTransaction();
						ft.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.commit();
					}
				}
			}, 0);
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read here, before the posted runnable calls getModuleId.
		moduleId = getArguments().getLong("ModuleId");
		return inflater.inflate(R.layout.forum_browse_root, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			this.setMenuVisibility(true);

			// The host must be MainActivity. Any other host fails the cast, which is logged, and
			// no back callback is set.
			MainActivity mainActivity = ((MainActivity) getActivity());
			mainActivity.setBackCallback(new MainActivityCallback(mainActivity, this));
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}
}
