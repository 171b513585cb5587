/*
 * Acts as the frame for the forum screens that start from a topic list. On first creation it puts
 * a ForumTopicFragment, carrying this container's own arguments, into the inner frame. Each time
 * it resumes, it makes itself MainActivity's Back handler.
 */
package app.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.alasmarcompany.app.latest.fashion.trends.R;
import com.appyet.activity.MainActivity;
import com.appyet.activity.MainActivityCallback;

/**
 * Hosts a ForumTopicFragment, with this fragment's arguments, in forum_topic_root_frame inside
 * forum_browse_root_frame, so that the forums it lists open in its frames; Back walks back.
 */
public class ForumTopicContainerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The child manager restores the earlier ForumTopicFragment under this tag after
        // recreation. Replacing it again would discard the restored fragment.
        if (getChildFragmentManager().findFragmentByTag("ForumTopicFragment") == null) {
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(getArguments());
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment").commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity mainActivity = (MainActivity) getActivity();
        // Registered on every resume, so the container shown last owns Back. The cast needs the
        // host activity to be MainActivity.
        mainActivity.setBackCallback(new MainActivityCallback(mainActivity, this));
    }
}
