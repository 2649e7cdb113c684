/*
 * A generic row wrapper with no logic: view type and bean are fixed by the constructor, and only
 * the checked flag changes. That flag starts false and is kept apart from the bean it shows.
 */
package co.mellevel.lib.fb.other;

/**
 * One row of the feedback form: its view type (0 header, 1 question, any other value footer),
 * the bean it shows and whether the user has checked it.
 */
public class ViewModel<T> {

    private int mViewType;
    private T mBean;
    private boolean mChecked;

    public ViewModel(int viewType, T bean) {
        mViewType = viewType;
        mBean = bean;
    }

    public int getViewType() {
        return mViewType;
    }

    public T getBean() {
        return mBean;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }
}
