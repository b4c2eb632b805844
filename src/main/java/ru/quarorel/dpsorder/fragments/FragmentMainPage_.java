/*
 * Subclass of FragmentMainPage that carries out its AndroidAnnotations annotations: it looks up
 * the views, connects click, touch and text listeners to the base methods, and wraps annotated
 * methods so they run on the required thread. Methods that touch the view are skipped while
 * viewDestroyed_ is true. The flag is true from construction until onCreateView returns a view,
 * and true again after onDestroyView. onCreate registers this fragment with its own notifier, and
 * onViewCreated fires it, which leads to onViewChanged binding the fields and calling init.
 * Instances are made through builder().build().
 */
package ru.quarorel.dpsorder.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.kodmap.library.kmrecyclerviewstickyheader.KmRecyclerView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.quarorel.dpsorder.R;

public final class FragmentMainPage_ extends FragmentMainPage
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds this fragment's view-changed listener; registered in init_, fired in onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Volatile so a check on any thread sees the latest lifecycle write. It starts true, so
     * guarded calls before onCreateView do nothing.
     */
    private volatile boolean viewDestroyed_ = true;
    /**
     * The root view; null before onCreateView and after onDestroyView, so lookups then return
     * null.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap sends init_'s registration to this fragment's notifier; the previous notifier
        // is restored once the base onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (contentView_ == null)?null:contentView_.<T>findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the base class is used if there is one; otherwise fragment_main_page is
        // inflated without attaching it to container.
        this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            this.contentView_ = inflater.inflate(R.layout.fragment_main_page, container, false);
        }
        viewDestroyed_ = false;
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // The view fields are set to null so the fragment keeps no references to the destroyed
        // hierarchy, and the flag then makes guarded methods return early.
        super.onDestroyView();
        this.contentView_ = null;
        this.list = null;
        this.empty = null;
        this.empty_layout = null;
        this.recycle_picker = null;
        this.appBar = null;
        this.progress = null;
        this.search = null;
        viewDestroyed_ = true;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The notifier fires after the base onViewCreated has run, and this leads to
        // onViewChanged.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentMainPage_.FragmentBuilder_ builder() {
        return new FragmentMainPage_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // empty_layout shares the keyboard-hiding touch handler with main_layout.
        list = ((KmRecyclerView) hasViews.internalFindViewById(R.id.list));
        empty = ((TextView) hasViews.internalFindViewById(R.id.empty));
        empty_layout = ((LinearLayout) hasViews.internalFindViewById(R.id.empty_layout));
        recycle_picker = ((RecyclerView) hasViews.internalFindViewById(R.id.recycle_picker));
        appBar = ((AppBarLayout) hasViews.internalFindViewById(R.id.app_bar));
        progress = hasViews.internalFindViewById(R.id.progress);
        search = ((EditText) hasViews.internalFindViewById(R.id.search));
        View view_search_clear = hasViews.internalFindViewById(R.id.search_clear);
        View view_back = hasViews.internalFindViewById(R.id.back);
        View view_main_layout = hasViews.internalFindViewById(R.id.main_layout);
        {
            // A listener is attached only when its view exists in the layout.
            if (view_search_clear != null) {
                view_search_clear.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        FragmentMainPage_.this.searchClear();
                    }

                }
                );
            }
            if (view_back != null) {
                view_back.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        FragmentMainPage_.this.onBackClick();
                    }
                }
                );
            }
            if (view_main_layout != null) {
                view_main_layout.setOnTouchListener(new View.OnTouchListener() {


                    @Override
                    public boolean onTouch(View view, MotionEvent motionevent) {
                        // Passes back the base handler's false, so the touch is not consumed.
                        return FragmentMainPage_.this.main_layout(view, motionevent);
                    }
                }
                );
            }
            if (empty_layout != null) {
                empty_layout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionevent) {
                        return FragmentMainPage_.this.main_layout(view, motionevent);
                    }
                }
                );
            }
        }
        {
            // Of the three TextWatcher callbacks, only afterTextChanged does anything; it sends
            // each edit to searchTextChanged.
            TextView view_search = (TextView) hasViews.internalFindViewById(R.id.search);
            if (view_search != null) {
                view_search.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        FragmentMainPage_.this.searchTextChanged(s);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                }
                );
            }
        }
        // init runs last, after every field is bound and every listener is set.
        init();
    }

    @Override
    public void initListViewPizza() {
        // Same guard as in goToCategory, hidePromotionLayout and showPromotionLayout: the call is
        // dropped once the view is gone.
        if (viewDestroyed_) {
            return ;
        }
        super.initListViewPizza();
    }

    @Override
    public void goToCategory() {
        if (viewDestroyed_) {
            return ;
        }
        super.goToCategory();
    }

    @Override
    void onActionsLoad() {
        // Posted to the UI thread with no delay, and the flag is checked only when the task runs.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                if (viewDestroyed_) {
                    return ;
                }
                FragmentMainPage_.super.onActionsLoad();
            }
        }, 0);
    }

    @Override
    public void hidePromotionLayout() {
        if (viewDestroyed_) {
            return ;
        }
        super.hidePromotionLayout();
    }

    @Override
    public void showPromotionLayout() {
        if (viewDestroyed_) {
            return ;
        }
        super.showPromotionLayout();
    }

    @Override
    public void refresh() {
        // Posted to the UI thread; unlike the other UI tasks, it does not check viewDestroyed_.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FragmentMainPage_.super.refresh();
            }
        }, 0);
    }

    @Override
    void loadData() {
        // Runs on the UI thread because loadData touches views, and runSearch calls it from a
        // background thread. The flag is checked when the task runs, as the view may be gone by
        // then.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                if (viewDestroyed_) {
                    return ;
                }
                FragmentMainPage_.super.loadData();
            }
        }, 0);
    }

    @Override
    void runSearch(@NonNull final String query) {
        // The id "menu_search" matches MENU_SEARCH_ID, so cancelAll in searchTextChanged can drop
        // this task during its 300 ms delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("menu_search", 300, "") {


            @Override
            public void execute() {
                try {
                    FragmentMainPage_.super.runSearch(query);
                } catch (Throwable e) {
                    // A throwable from the search is passed to the default uncaught-exception
                    // handler rather than left on the executor's thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentMainPage_.FragmentBuilder_, FragmentMainPage>
    {


        @Override
        public FragmentMainPage build() {
            // Each build creates a new instance that carries the builder's arguments.
            FragmentMainPage_ fragment_ = new FragmentMainPage_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
