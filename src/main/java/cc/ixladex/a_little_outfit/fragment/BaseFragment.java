package cc.ixladex.a_little_outfit.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the tab fragments: initView() builds the view, initData() fills it once the activity
 * exists. Subclasses need a public no-argument constructor (MainAc creates them by reflection).
 */
public abstract class BaseFragment extends Fragment {

    /** The activity this fragment is attached to. */
    protected Context context;

    public BaseFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (context == null) {
            context = getActivity();
        }
        return initView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    /**
     * Builds and returns the fragment's view.
     */
    public abstract View initView();

    /**
     * Fills the view; runs once the view exists.
     */
    public abstract void initData();
}
