/*
 * App bar view that inflates a toolbar with a centred title and a clickable right-hand text. The
 * title comes from the first attribute of the titleBar styleable. Back and right clicks go to
 * listeners that can be set at any time after construction; while a listener is null, its click
 * does nothing. resetColor restores the black title colour and the back icon, which
 * setBackIconHide removes.
 */
package me.welvelor.cos.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import me.welvelor.cos.R;

public class TitleBar extends AppBarLayout {

    private Context context;
    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private TextView textView;
    private TextView rightView;
    private String mTitle;
    private BackListener titleBackListener;
    private RightListener rightListener;

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Index 0 is the first attribute declared in R.styleable.titleBar. If the attribute is
        // absent, getString returns null and the title starts empty.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.titleBar);
        mTitle = typedArray.getString(0);
        typedArray.recycle();
        // initView must run before resetColor, because the view fields stay null until the layout
        // is inflated.
        initView();
        resetColor();
    }

    private void initView() {
        // The layout is inflated into this bar, so its children become this view's children.
        inflate(context, R.layout.layout_title, this);
        toolbar = findViewById(R.id.toolbar);
        textView = findViewById(R.id.tv_title);
        rightView = findViewById(R.id.tv_title_right);
        appBarLayout = findViewById(R.id.title);
        toolbar.setNavigationIcon(R.mipmap.nav_icon_return);
        // The listener field is read on each click, so a listener set later through setBack still
        // takes effect.
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (titleBackListener != null) {
                    titleBackListener.click();
                }
            }
        });
        rightView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rightListener != null) {
                    rightListener.click(view);
                }
            }
        });
        textView.setText(mTitle);
        // Raises the inflated inner app bar above its siblings in this view's drawing order.
        appBarLayout.bringToFront();
    }

    /**
     * 返回
     *
     * @param titleBackListener titleBackListener
     */
    public void setBack(BackListener titleBackListener) {
        this.titleBackListener = titleBackListener;
    }

    /**
     * 右边按钮
     *
     * @param title title
     */
    public void setRightTitle(String title) {
        rightView.setText(title);
    }

    /**
     * 右边监听
     *
     * @param rightListener rightListener
     */
    public void setRight(RightListener rightListener) {
        this.rightListener = rightListener;
    }

    /**
     * 设置标题
     *
     * @param title 标题
     */
    public void setTitle(String title) {
        textView.setText(title);
    }

    /**
     * 隐藏返回按钮
     */
    public void setBackIconHide() {
        // Removes the back icon; a later resetColor call puts it back.
        toolbar.setNavigationIcon(null);
    }

    public void resetColor() {
        textView.setTextColor(ContextCompat.getColor(context, android.R.color.black));
        toolbar.setNavigationIcon(R.mipmap.nav_icon_return);
    }


    public interface BackListener {
        void click();
    }

    public interface RightListener {
        void click(View view);
    }
}
