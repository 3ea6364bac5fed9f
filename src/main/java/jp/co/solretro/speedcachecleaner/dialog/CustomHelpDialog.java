/*
 * Shows a three-page help walkthrough in a dialog that cannot be cancelled, swapping title,
 * description and image from string and drawable resources as the user taps next or back. One
 * counter holds the current page (0 to 2). The next handler advances it, and on the last page
 * closes the dialog instead. The back handler steps it down and restores the earlier page's
 * content and button state.
 */
package jp.co.solretro.speedcachecleaner.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.solretro.speedcachecleaner.R;

public class CustomHelpDialog extends Dialog {
    /**
     * Current page index, starting at 0 by field default; only the two click handlers change it,
     * one step at a time.
     */
    private int count;
    private final static int FIRST_STEP = 0;
    private final static int SECOND_STEP = 1;
    private final static int THIRD_STEP = 2;
    private TextView helpTitle;
    private TextView helpDescription;
    private ImageView nextButton;
    private ImageView backButton;
    private ImageView helpImage;

    public CustomHelpDialog(Context context) {
        super(context, R.style.Theme_CustomDialog);
        setContentView(R.layout.help_dialog);
        // With cancel disabled, the back key and outside taps leave it open, so the dialog's own
        // way to close is next on the last page.
        setCancelable(false);
        helpTitle = (TextView) findViewById(R.id.helpTitle);
        helpDescription = (TextView) findViewById(R.id.helpDescription);
        helpImage = (ImageView) findViewById(R.id.helpImage);
        nextButton = (ImageView) findViewById(R.id.dialogNext);
        backButton = (ImageView) findViewById(R.id.dialogBack);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next moves 0 to 1 to 2, and on page 2 it dismisses instead of advancing, so
                // count never goes past 2.
                if (count == FIRST_STEP) {
                    //@string.xmlに記載したのタイトルと説明をセットする
                    helpTitle.setText(getContext().getString(R.string.help_title2));
                    helpDescription.setText(getContext().getString(R.string.help_description2));
                    //ヘルプ画像をセットする(一枚目,二枚目で画像は別物)
                    helpImage.setImageResource(R.drawable.help2);
                    //ヘルプが進んだので前のページへ戻るボタンを表示させる
                    backButton.setVisibility(View.VISIBLE);
                    ++count;
                } else if (count == SECOND_STEP) {
                    helpTitle.setText(getContext().getString(R.string.help_title3));
                    helpDescription.setText(getContext().getString(R.string.help_description3));
                    helpImage.setImageResource(R.drawable.help3);
                    //ヘルプの最終ページなのでNextボタンから決定ボタンにreplaceする
                    nextButton.setBackgroundResource(R.drawable.select_ok_btn);
                    ++count;
                } else if (count == THIRD_STEP) {
                    dismiss();
                }
            }
        });
        // Back mirrors next: from page 1 it restores page 0 and hides itself, from page 2 it
        // restores page 1 and the next image; on page 0 a tap does nothing.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (count == SECOND_STEP) {
                    helpTitle.setText(getContext().getString(R.string.help_title1));
                    helpDescription.setText(getContext().getString(R.string.help_description1));
                    helpImage.setImageResource(R.drawable.help1);
                    //ヘルプが第一ページ目なのでバックボタンを見えなくさせる
                    backButton.setVisibility(View.INVISIBLE);
                    --count;
                } else if (count == THIRD_STEP) {
                    helpTitle.setText(getContext().getString(R.string.help_title2));
                    helpDescription.setText(getContext().getString(R.string.help_description2));
                    helpImage.setImageResource(R.drawable.help2);
                    //Next→OkになっているのでOK→Nextに戻す
                    nextButton.setBackgroundResource(R.drawable.select_next_btn);
                    --count;
                }
            }
        });
    }
}
