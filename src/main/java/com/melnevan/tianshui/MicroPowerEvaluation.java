/*
 * Collects a one-to-five star rating and an optional comment for a help record and submits them.
 * Each star click repaints all five stars: every star up to the tapped one shows the selected
 * image and the rest show the idle image. The tapped position is stored in score, which starts at
 * 5. The top bar's right text acts as the submit button. It sends score, the comment and the
 * helpId extra to the evaluation action, stays disabled until a reply or error arrives, and closes
 * the screen unless the server reports state 1.
 */
package com.melnevan.tianshui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;

public class MicroPowerEvaluation extends TopBannerActivity {

    @InjectView(R.id.imgStar1)
    ImageView star1;
    @InjectView(R.id.imgStar2)
    ImageView star2;
    @InjectView(R.id.imgStar3)
    ImageView star3;
    @InjectView(R.id.imgStar4)
    ImageView star4;
    @InjectView(R.id.imgStar5)
    ImageView star5;
    @InjectView(R.id.edt_evaluation)
    EditText edtEvaluation;

    /**
     * Every star handler sets all five images, not only the ones that change, so picking a lower
     * rating also clears the stars above it. For example, tapping star 2 after star 4 leaves stars
     * 1–2 selected, stars 3–5 idle and score at 2.
     */
    @OnClick({R.id.imgStar1})
    public void star1(View view) {
        star1.setImageResource(R.drawable.star_selected);
        star2.setImageResource(R.drawable.star_idle);
        star3.setImageResource(R.drawable.star_idle);
        star4.setImageResource(R.drawable.star_idle);
        star5.setImageResource(R.drawable.star_idle);
        score = 1;
    }

    @OnClick({R.id.imgStar2})
    public void star2(View view) {
        star1.setImageResource(R.drawable.star_selected);
        star2.setImageResource(R.drawable.star_selected);
        star3.setImageResource(R.drawable.star_idle);
        star4.setImageResource(R.drawable.star_idle);
        star5.setImageResource(R.drawable.star_idle);
        score = 2;
    }

    @OnClick({R.id.imgStar3})
    public void star3(View view) {
        star1.setImageResource(R.drawable.star_selected);
        star2.setImageResource(R.drawable.star_selected);
        star3.setImageResource(R.drawable.star_selected);
        star4.setImageResource(R.drawable.star_idle);
        star5.setImageResource(R.drawable.star_idle);
        score = 3;
    }

    @OnClick({R.id.imgStar4})
    public void star4(View view) {
        star1.setImageResource(R.drawable.star_selected);
        star2.setImageResource(R.drawable.star_selected);
        star3.setImageResource(R.drawable.star_selected);
        star4.setImageResource(R.drawable.star_selected);
        star5.setImageResource(R.drawable.star_idle);
        score = 4;
    }

    @OnClick({R.id.imgStar5})
    public void star5(View view) {
        star1.setImageResource(R.drawable.star_selected);
        star2.setImageResource(R.drawable.star_selected);
        star3.setImageResource(R.drawable.star_selected);
        star4.setImageResource(R.drawable.star_selected);
        star5.setImageResource(R.drawable.star_selected);
        score = 5;
    }

    /**
     * Starts at 5, so a submit sent before any star is tapped carries a score of 5.
     */
    private int score = 5;

    /**
     * Read from the launching intent's helpId extra; null if the extra is absent.
     */
    private String helpId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_micro_power_evaluation,R.string.evaluation);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);
        helpId = getIntent().getStringExtra("helpId");
        initView();
    }

    private void initView(){
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MicroPowerEvaluation.this.finish();
            }
        });

        showRightText();
        setRightText(R.string.ti_jiao, R.color.bg_white);
        setRightClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The submit text is made unclickable before the request so a second tap cannot
                // send a duplicate evaluation. The reply listener and the error listener both make
                // it clickable again.
                setRightClickable(false);
                showProgressPopup();
                // Concatenating with an empty string turns score into text, so 3 becomes "3". The
                // comment is not checked and may be empty.
                executeRequest("microPower/updateForEvaluation.action", new ApiParams().with("score", score + "")
                        .with("comment",edtEvaluation.getText().toString())
                        .with("helpId",helpId), 0, new Response.Listener<APIResult>() {
                    @Override
                    public void onResponse(APIResult response) {
                        hideProgressPopup();
                        setRightClickable(true);
                        // A null reply only shows data_null. The button has already been
                        // re-enabled above, so the user can submit again.
                        if (response == null) {
                            SafeCloudApp.toast(R.string.data_null);
                            return;
                        } else if (response.state == 1) {
                            SafeCloudApp.toast(response.message);
                        } else if (response.state == 0) {
                            SafeCloudApp.toast(response.message);
                            MicroPowerEvaluation.this.finish();
                        } else {
                            SafeCloudApp.toast(response.message);
                            MicroPowerEvaluation.this.finish();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        L.handleException(error);
                        hideProgressPopup();
                        setRightClickable(true);
                    }
                });
            }
        });
    }

}
