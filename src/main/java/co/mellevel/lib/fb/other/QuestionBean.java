/*
 * A plain holder with no logic: the constructor fixes category and tips, while priority and detail
 * change through setters as the user answers. Priority starts at 1 and detail at null.
 */
package co.mellevel.lib.fb.other;

/**
 * A feedback question: its category text, the hint of its detail box (empty means the question
 * has no detail box), its priority (9 selected, 1 not) and the detail the user typed.
 */
public class QuestionBean {

    private String mCategory;
    private String mTips;
    private int mPriority = 1;
    /**
     * Null until setDetail is called.
     */
    private String mDetail;

    public QuestionBean(String category, String tips) {
        mCategory = category;
        mTips = tips;
    }

    public String getCategory() {
        return mCategory;
    }

    public String getTips() {
        return mTips;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public String getDetail() {
        return mDetail;
    }

    public void setDetail(String detail) {
        mDetail = detail;
    }
}
