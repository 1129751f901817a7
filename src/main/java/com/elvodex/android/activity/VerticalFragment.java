/*
 * Inflates the layout resource passed to newInstance. When that layout is activity_start_vertical,
 * it fills the layout's ViewPager with a HelloFragmentAdapter. The resource id lives in a field
 * rather than in the fragment arguments. It survives recreation only through the saved instance
 * state written in onSaveInstanceState and read back in onCreate.
 */
package com.elvodex.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvodex.android.R;

public final class VerticalFragment extends Fragment {
    private static final String KEY_CONTENT = "VerticalFragment:Content";

    private int mContent = -1;
    
    private HelloFragmentAdapter mAdapter;
    
	public int resContent;
	private static String tag = VerticalFragment.class.getSimpleName();

    /**
     * Stores the id directly on the field. After the framework recreates the fragment, only the
     * saved state restores it.
     */
    public static VerticalFragment newInstance(int content) {
        VerticalFragment fragment = new VerticalFragment();
        fragment.mContent = content;

        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without saved state, mContent keeps what newInstance set, or -1 for a fragment built
        // another way.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getInt(KEY_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(mContent, null);
        
        if(R.layout.activity_start_vertical == mContent){
        	// This uses the child fragment manager so the nested pages belong to this fragment.
        	mAdapter = new HelloFragmentAdapter(getChildFragmentManager());
            ViewPager mPager = (ViewPager) layout.findViewById(R.id.view_pager_vertical);
            
            mPager.setAdapter(mAdapter);
            
            TextView view2 = (TextView) layout.findViewById(R.id.skip);
        }

        return layout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved here so onCreate can restore the layout id when the framework recreates the
        // fragment.
        outState.putInt(KEY_CONTENT, mContent);
    }
    

}
