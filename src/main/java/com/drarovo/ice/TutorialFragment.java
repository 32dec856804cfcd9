/*
 * Shows one page of a four-page tutorial as an image above a line of text. getInstance stores the
 * page index in the fragment's arguments, onCreate reads it back and settles the language, and
 * onViewCreated uses both to fill the two views. The language comes from the "language" key in the
 * "mySettings" preferences, with the device locale as the fallback. Only the exact value "ZH"
 * selects the Chinese images and any other value gets the English ones, while the text always
 * comes from string resources.
 */
package com.drarovo.ice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class TutorialFragment extends Fragment {
    private ImageView mImage;
    private TextView mContent;
    int mPage = 0;

    String lang;
    /**
     * The index goes in the arguments Bundle rather than a constructor because the framework
     * recreates the fragment through the no-argument constructor, and the arguments are kept
     * across that.
     */
    public static Fragment getInstance(int page) {
        Fragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mPage 用于区分页数
        mPage = getArguments().getInt("page");
        SharedPreferences pref = getActivity().getSharedPreferences("mySettings", Context.MODE_PRIVATE);
        // A stored value is compared exactly as saved, so a stored "zh" would get the English
        // images; only the locale fallback below is upper-cased.
        lang = pref.getString("language", "default");
        // With no saved choice, the device locale's language code, upper-cased, is used. It is
        // compared with "ZH" below, and any other value gets the English images.
        if (lang.equals("default")) {

            lang = getResources().getConfiguration().locale.getLanguage().toUpperCase();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 这里把布局引了
        return inflater.inflate(R.layout.fragment_tutorial, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These are looked up here because the layout exists only once onCreateView has returned
        // it.
        mImage = view.findViewById(R.id.image);
        mContent = view.findViewById(R.id.content);

        // 这里通过判断fragment所在的page来区分页面
        switch (mPage) {
            case 0:
                if (lang.equals("ZH")) {

                        mImage.setImageResource(R.drawable.guide1_cn);

                }
                else{
                    mImage.setImageResource(R.drawable.guide1_en);

                }
                mContent.setText(R.string.whatIsIceAngelText);

                break;

            case 1:
                if (lang.equals("ZH")) {

                        mImage.setImageResource(R.drawable.guide2_cn);

                }
                else{
                    mImage.setImageResource(R.drawable.guide2_en);

                }
                mImage.setPadding(20, 20, 20, 20);
                mContent.setText(R.string.youCanPressPanicButtonMessage);

                break;
            case 2:
                if (lang.equals("ZH")) {

                        mImage.setImageResource(R.drawable.guide3_cn);

                }
                else{
                    mImage.setImageResource(R.drawable.guide3_en);

                }
                mImage.setPadding(20, 20, 20, 20);
                mContent.setText(R.string.angelCanScanText);

                break;
            case 3:
                if (lang.equals("ZH")) {

                        mImage.setImageResource(R.drawable.guide4_cn);

                }
                else{
                    mImage.setImageResource(R.drawable.guide4_en);

                }
                mImage.setPadding(20, 20, 20, 20);
                mContent.setText(R.string.emergencyShareText);

                break;
        }
    }
}
