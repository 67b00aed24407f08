/*
 * Decides on launch whether to show a privacy-consent dialog or to start the app flow straight
 * away, based on a boolean flag in the "LANSHE" preferences store. The consent path and the direct
 * path both end in into(), which hands this activity to SplashPresenter and then starts PushAgent.
 * The presenter calls back through the SplashView methods, jump and getContext. Agreeing stores
 * the flag as true, while cancelling stores false and closes the activity. The presenter is
 * created first in onCreate because into() and onDestroy both use it.
 */
package me.welvelor.cos.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;

import me.welvelor.cos.R;
import me.welvelor.cos.instance.PushAgent;
import me.welvelor.cos.presenter.SplashPresenter;
import me.welvelor.cos.view.SplashView;

/**
 * Implements SplashView so the presenter can navigate and get a Context without knowing the
 * concrete activity.
 */
public class SplashActivity extends AppCompatActivity implements SplashView {
    private static final String TAG = "SplashActivity";

    private SplashPresenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mPresenter = new SplashPresenter();
        SPUtils spUtils = SPUtils.getInstance("LANSHE");
        // A missing key reads as false, so a fresh install takes the dialog branch.
        boolean notFirstEnter = spUtils.getBoolean("notFirstEnterApp");
        if (!notFirstEnter) {

            startDialog();
        } else {
            into();
        }

    }

    public void into() {
        // The presenter starts before push setup, and the push token is requested only after
        // PushAgent.initialize.
        mPresenter.create(this);
        PushAgent.initialize(this);
        PushAgent.getToken(this);
    }

    private void startDialog() {

        // The custom layout is set on the window after show(), replacing the dialog's default
        // content.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        // Back presses and outside touches cannot dismiss the dialog, so it closes only through
        // the two buttons.
        dialog.setCancelable(false);

        Window window = dialog.getWindow();

        // The layout, text and button listeners are attached only when the dialog has a window.
        if (window != null) {
            window.setContentView(R.layout.dialog_initmate);
            window.setGravity(Gravity.CENTER);
            TextView tvContent = window.findViewById(R.id.tv_content);
            TextView tvCancel = window.findViewById(R.id.tv_cancel);
            TextView tvAgree = window.findViewById(R.id.tv_agree);

            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append("    感谢您对本公司的支持!本公司非常重视您的个人信息和隐私保护。为了更好地保障您的个人权益，在您使用我们的产品前，请务必审慎阅读《隐私政策》\n" +
                    "ACME示例尊重并保护所有用户的个人隐私权．您注册的用户名电子邮件地址联系方式等法律法规规定的个人信息，非经您亲自许可或根据相关法律法规的强制性规定，ACME示例不会主动地泄露给第三方。\n\n" +
                    "本软件提供的某些服务会需要您输入您的个人信息，如体质、体征、健康信息等某些服务会为您提供数据同步分享和储存的功能，为实现此等上述服务和功能，我们将会收集和储存您输入上传下载或者获取的数据，尽管我们采取了足够合理的措施保证这些数据的安全，但是任何安全措施都不是完美或不可突破的，我们亦不会在任何情况之下将这些数据用以识别任何个人。\n\n"+
                    "在您要求获得某些特定类型的地理位置相关的服务时，ACME示例可能会收集使用，处理您的设备的大致/精确的位置数据，以使ACME示例能够向您提供相应的服务，ACME示例采用匿名的形式收集位置数据来提供和改善基于位置的产品和服务，而不会识别您的个人信息。\n\n" +
                    "2、 非个人信息的收集和使用\n" +
                    " “非个人信息”是指那些无法据其识别特定个人的信息。\n" +
                    "\n" +
                    "比如，您通过本软件接入智能硬件的各种硬件数据，包括但不限于设备自检数据，周围环境质量，使用频率等设备市场相关数据等，以上数据信息都采用匿名的方式同时我们也会对信息采取加密处理，保证信息的安全性，通过搜集这些信息，我们可以了解如何使我们的网站产品或服务更符合客户的需求，ACME示例可以自行决定收集，使用，转让，并考虑为其他目的公开这些信息。\n" +
                    "\n" +
                    "比如，在初次添加某款智能硬件设备的过程中，您需为此设备提供Wi-Fi环境接入所需的SSID以及密码，用于智能硬件设备和Wi-Fi环境的一键配置；我们会对这些信息，进行映射处理，但不会对原始信息以及映射处理后的信息进行任何云端的存储或修改，也不会公开、转让、用于其他使用目的。\n" +
                    "\n" +
                    "3、 您在本软件中输入存储的信息及本软件收集的数据，您同意授权给ACME示例用于为实现和改善平台服务及法律规定的合理范围内进行使用。\n" +
                    "ACME示例可能会与合作伙伴共同向您提供您所要求的服务或者共同向您展示和提供您可能感兴趣的内容和服务。在信息为该项服务所必须的情况下，您同意ACME示例可与其分享必要的信息，但以上分享不包含您的任何身份识别信息，且ACME示例会要求其确保数据安全并且禁止用于任何其他用途，除此之外，ACME示例不会向任何无关第三方提供或分享信息。\n" +
                    "\n" +
                    "ACME示例可能会对产品使用情况进行统计，同时，ACME示例可能会与公众分享这些统计信息，以展示我们服务的整体使用趋势，这些统计信息不包含您的任何身份识别信息。\n" +
                    "\n" +
                    "4、在如下情况下，ACME示例可能会披露您的信息：（1）事先获得您的授权；（2）您使用共享功能；（3）根据法律、法规、法律程序的要求或政府主管部门的强制性要求；（4）以学术研究或公共利益为目的；（5）为维护ACME示例的合法权益，例如查找、预防、处理欺诈或安全方面的问题；（6）符合相关服务条款或使用协议的规定。\n" +
                    "\n" +
                    "5、如前所述，本软件可能包含一些非ACME示例的第三方的服务、内容或者链接。鉴于这些第三方的内容不受ACME示例的控制，因此ACME示例亦不控制第三方的隐私保护措施，第三方的隐私保护措施亦不受本政策约束，您选择向与ACME示例无关的第三方提供的任何信息不在本隐私政策的适用范围之内，请您查看并遵守这些第三方服务网站上发布的相关隐私规定。\n" +
                    "\n" +
                    "6、ACME示例非常重视对未成年人信息的保护。若您是18周岁以下的未成年人在使用本软件前，应事先取得您家长或法定监护人的同意。");
            // 《隐私政策》 占 6 个字符
            int firstIndex = builder.toString().indexOf("《");
            // setSpan treats the end as exclusive, so firstIndex + 6 ends just after the closing
            // bracket. This relies on the first 《 in the text being the policy title.
            int lastIndex = firstIndex + 6;
            ClickableSpan span = new ClickableSpan() {
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);

                    // Colours the policy title and drops the default link underline.
                    ds.setColor(getResources().getColor(R.color.gaoqing));    //设置文字颜色
                    ds.setUnderlineText(false);      //去掉下划线

                }

                @Override
                public void onClick(@NonNull View widget) {

                }
            };
            builder.setSpan(span, firstIndex, lastIndex, 0);

            // Without a LinkMovementMethod, taps on the TextView never reach the ClickableSpan.
            tvContent.setMovementMethod(LinkMovementMethod.getInstance());

            // SPANNABLE keeps the span attached to the displayed text.
            tvContent.setText(builder, TextView.BufferType.SPANNABLE);

            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    SPUtils spUtils = SPUtils.getInstance("LANSHE");
                    // Storing false means the dialog appears again on the next launch. finish()
                    // then closes the activity without calling into(), so neither the presenter
                    // nor push setup starts.
                    spUtils.put("notFirstEnterApp", false);
                    dialog.cancel();
                    SplashActivity.this.finish();

                }
            });
            tvAgree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SPUtils spUtils = SPUtils.getInstance("LANSHE");
                    // The flag is saved before into() so later launches go straight to into().
                    spUtils.put("notFirstEnterApp", true);

                    into();

                    dialog.cancel();
                }
            });

        }
    }

    /**
     * Opens another activity without finishing this one, and adds extras only when a bundle is
     * given.
     */
    public void skipActivity(Class<?> act, Bundle bundle) {
        Intent intent = new Intent(this, act);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the presenter release whatever create(this) set up when the activity goes away.
        mPresenter.destroy();
    }



    @Override
    public void jump(Class<? extends Activity> activity) {
        // Finishing after the start removes this activity from the back stack, so Back does not
        // return to it.
        startActivity(new Intent(this, activity));
        finish();
    }

    @Override
    public Context getContext() {
        // The activity is its own Context for the presenter.
        return this;
    }
}
