/*
 * Drives a feedback form shown in a RecyclerView: a header row, question rows that the user ticks
 * and may describe in a text field, and a footer with an email field and a contact link. Each row
 * is a ViewModel whose view type picks the holder. Question rows read and write the QuestionBean
 * objects in the caller's list, so that list carries the form state. Ticking a question sets its
 * priority to 9 (1 when unticked) and its checked flag, and binding rebuilds the tick, expansion
 * and text from priority, tips and detail. The contact link opens an email app, or
 * ACSendMailActivity when no app can take the intent.
 */
package co.mellevel.lib.fb.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import co.mellevel.lib.fb.R;
import co.mellevel.lib.fb.activity.ACSendMailActivity;
import co.mellevel.lib.fb.other.ExpandLayout;
import co.mellevel.lib.fb.other.QuestionBean;
import co.mellevel.lib.fb.other.ViewModel;
import co.mellevel.lib.fb.util.Util;
import co.mellevel.lib.stat.StatAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QuestionAdapter extends RecyclerView.Adapter {

    private Context mContext;

    private ArrayList<ViewModel<QuestionBean>> mQuestionViews = new ArrayList<>();
    /**
     * Read from the props map under email_required. When true, the footer's email field shows a
     * required hint; it stays false when props is null.
     */
    private boolean mEmailRequired;

    public QuestionAdapter(Context context, ArrayList<ViewModel<QuestionBean>> list, Map<String, Object> props) {
        mContext = context;
        // The caller's list object itself is kept, so the changes made here to beans and checked
        // flags show up in the caller's list.
        mQuestionViews = list;

        if (null != props) {
            mEmailRequired = (Boolean) props.get("email_required");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 gives a header, 1 a question row, and any other value a footer.
        return viewType == 0 ?
                new HeaderVH(LayoutInflater.from(mContext).inflate(R.layout.item_header, parent, false)) : viewType == 1 ?
                new QuestionVH(LayoutInflater.from(mContext).inflate(R.layout.item_question, parent, false)) :
                new FooterVH(LayoutInflater.from(mContext).inflate(R.layout.item_footer, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        return mQuestionViews.get(position).getViewType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof QuestionVH) {
            QuestionBean bean = mQuestionViews.get(position).getBean();

            ((QuestionVH) holder).category.setText(bean.getCategory());

            ((QuestionVH) holder).detailEt.setHint(bean.getTips());
            // A question without tips has no detail field to fill, so its expandable area is
            // hidden entirely.
            if (TextUtils.isEmpty(bean.getTips())) {
                ((QuestionVH) holder).expandLayout.setVisibility(View.GONE);
            } else {
                ((QuestionVH) holder).expandLayout.setVisibility(View.VISIBLE);
            }

            // Priority 9 marks a question the user ticked (see the row click listener). Without
            // tips the row only shows the tick. With tips it also needs its text filled and its
            // area opened, which setHolderContent does once the row has a size.
            if (bean.getPriority() == 9) {
                if (TextUtils.isEmpty(bean.getTips())) {
                    ((QuestionVH) holder).checkBox.setChecked(true);
                    mQuestionViews.get(position).setChecked(true);
                } else {
                    setHolderContent(holder.itemView, (QuestionVH) holder, bean);
                }
            } else {
                // A recycled holder may still show another row's tick, expansion and text, so
                // this unselected row's own are set.
                ((QuestionVH) holder).checkBox.setChecked(false);
                ((QuestionVH) holder).expandLayout.setExpanded(false);
                // Stored detail is shown again only when the row has tips, that is, when its field
                // is visible. The cursor is placed at the end of the text.
                if (!TextUtils.isEmpty(bean.getTips()) && !TextUtils.isEmpty(bean.getDetail())) {
                    ((QuestionVH) holder).detailEt.setText(bean.getDetail());
                    ((QuestionVH) holder).detailEt.setSelection(((QuestionVH) holder).detailEt.getText().length());
                } else {
                    ((QuestionVH) holder).detailEt.setText("");
                }
            }
        }
    }

    private void setHolderContent(final View itemView, final QuestionVH holder, final QuestionBean question) {
        // A width of zero means the row has not been laid out yet, so the expansion is put off.
        // The call is retried after 40 ms and keeps retrying until the row has a width.
        if (itemView.getWidth() == 0) {
            // wait until the item has been laid out before expanding it
            itemView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Ends the retries once the hosting activity is finishing.
                    if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) return;
                    // A holder recycled for another row or detached meanwhile no longer shows
                    // this question; its own bind sets it up.
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION || mQuestionViews.get(position).getBean() != question) return;
                    setHolderContent(itemView, holder, question);
                }
            }, 40);
        } else {
            if (!TextUtils.isEmpty(question.getDetail())) {
                holder.detailEt.setText(question.getDetail());
                holder.detailEt.setSelection(holder.detailEt.getText().length());
            } else {
                // A recycled holder may still show another row's text.
                holder.detailEt.setText("");
            }

            holder.checkBox.setChecked(true);
            // Marks the row's view model as checked so it matches the tick shown.
            mQuestionViews.get(holder.getAdapterPosition()).setChecked(true);
            // Expanded whatever state the holder was left in, so a rebind keeps it open.
            holder.expandLayout.setExpanded(true);
        }
    }

    @Override
    public int getItemCount() {
        return mQuestionViews.size();
    }

    private static class HeaderVH extends RecyclerView.ViewHolder {

        HeaderVH(View itemView) {
            super(itemView);
        }
    }

    private class QuestionVH extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        TextView category;
        ExpandLayout expandLayout;
        EditText detailEt;

        QuestionVH(View itemView) {
            super(itemView);

            checkBox = itemView.findViewById(R.id.cb_question);
            category = itemView.findViewById(R.id.tv_category);
            expandLayout = itemView.findViewById(R.id.layout_expand);
            detailEt = itemView.findViewById(R.id.et_question_detail);
            detailEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit is copied into the bean of the row this holder currently shows.
                    // This lets typed detail survive recycling, and onBindViewHolder puts it back.
                    mQuestionViews.get(getAdapterPosition()).getBean().setDetail(s.toString());
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap anywhere on the row flips the tick and keeps the view model in step:
                    // checked becomes priority 9 and unchecked 1, so a later bind shows the same
                    // state. The expandable area toggles with it, after the keyboard is hidden;
                    // the cast requires the context to be an Activity.
                    Util.hideKeyboard((Activity) mContext);
                    QuestionVH.this.checkBox.setChecked(!QuestionVH.this.checkBox.isChecked());
                    mQuestionViews.get(getAdapterPosition()).setChecked(QuestionVH.this.checkBox.isChecked());
                    mQuestionViews.get(getAdapterPosition()).getBean().setPriority(QuestionVH.this.checkBox.isChecked() ? 9 : 1);
                    QuestionVH.this.expandLayout.toggle();
                }
            });
        }
    }

    public class FooterVH extends RecyclerView.ViewHolder {
        TextView contactUsTv;
        public EditText mailEt;

        FooterVH(View itemView) {
            super(itemView);

            mailEt = itemView.findViewById(R.id.et_email);
            // Only the hint changes; nothing here checks whether the field was filled.
            if (mEmailRequired) {
                mailEt.setHint(mContext.getString(R.string.fb_text_required));
            }
            contactUsTv = itemView.findViewById(R.id.tv_contact_us);

            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#0099EE"));
            String contactText = mContext.getString(R.string.fb_contact_us);
            SpannableString spannableString = new SpannableString(contactText);
            String itemText = mContext.getString(R.string.fb_contact_us_item);
            // The part of the contact text equal to fb_contact_us_item gets a colour and an
            // underline. For example, text "Contact us here" with item "here" gives start 11 and
            // end 15. If the item text is not found, the plain text is shown with no click
            // listener, so nothing reacts to taps.
            int start = contactText.indexOf(itemText);
            if (start == -1) {
                contactUsTv.setText(contactText);
            } else {
                spannableString.setSpan(foregroundColorSpan, start, start + itemText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new UnderlineSpan(), start, start + itemText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                contactUsTv.setText(spannableString);
                contactUsTv.setOnClickListener(clickListener);
            }


        }

        /**
         * Acts only on taps on tv_contact_us, and each tap logs fb_contact_us.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.tv_contact_us) {
                    StatAgent.onEvent(mContext, "fb_contact_us");
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    // The body is the email template filled in with Util.getMailSuffix, and the
                    // subject is fixed.
                    String body = mContext.getString(R.string.ac_fb_format_email_content, Util.getMailSuffix(mContext));
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Android-Feedback");
                    intent.putExtra(Intent.EXTRA_TEXT, body);
                    // The recipient is the first space-separated token of the ac_fb_email metadata
                    // value; if the value holds two words, only the first is used.
                    intent.setData(Uri.parse("mailto:" + Util.getMetaData(mContext, "ac_fb_email").split(" ")[0])); // only email apps should handle this
                    // When no activity can handle the mailto intent, the app's own send-mail
                    // screen opens and fb_no_mail_app is logged, so no chooser appears with
                    // nothing in it.
                    if (isAvailable(mContext, intent)) {
                        mContext.startActivity(Intent.createChooser(intent, "Feedback by"));
                    } else {
                        StatAgent.onEvent(mContext, "fb_no_mail_app");
                        mContext.startActivity(new Intent(mContext, ACSendMailActivity.class));
                    }
                }
            }
        };


    }

    private boolean isAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();

        // MATCH_DEFAULT_ONLY limits the query to activities that accept the default category,
        // which are the ones an implicit start can reach. A non-empty result means the chooser has
        // at least one app to offer.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
}
