package com.dalrovel.weline.tools;

import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalrovel.weline.net.model.posts.Mention;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hashtags and mentions in post texts: finds hashtags, turns both into clickable TagSpans and
 * passes their clicks to the registered listeners.
 */
public class Tags {

    public interface OnTagListener {
        void onTag(TagSpan tag);
    }

    /**
     * '#' followed by letters, digits or underscores; group 1 is the tag without the '#'.
     */
    private static final Pattern HASHTAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");

    private static final List<OnTagListener> listeners = new ArrayList<OnTagListener>();

    public static void addTagListener(OnTagListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeTagListener(OnTagListener listener) {
        listeners.remove(listener);
    }

    public static void notifyListeners(TagSpan tag) {
        for (OnTagListener l : new ArrayList<OnTagListener>(listeners)) {
            l.onTag(tag);
        }
    }

    /**
     * The hashtags of text without their '#', in order of appearance, each once.
     */
    public static List<String> getTags(String text) {
        List<String> tags = new ArrayList<String>();
        Matcher m = HASHTAG.matcher(text);
        while (m.find()) {
            if (!tags.contains(m.group(1))) {
                tags.add(m.group(1));
            }
        }
        return tags;
    }

    /**
     * Makes every "#tag" in the view's text and every mention (its start and text) clickable.
     * Mentions outside the text are skipped; mentions may be null.
     */
    public static void addLinks(TextView tv, List<Mention> mentions) {
        CharSequence text = tv.getText();
        SpannableString s = new SpannableString(text);

        Matcher m = HASHTAG.matcher(text);
        while (m.find()) {
            s.setSpan(new TagSpan(true, m.group()), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (mentions != null) {
            for (Mention mention : mentions) {
                if (mention.text == null) continue;
                int end = mention.start + mention.text.length();
                if (mention.start >= 0 && end <= s.length()) {
                    s.setSpan(new TagSpan(false, mention.text, mention.uid), mention.start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        tv.setText(s);
        tv.setOnTouchListener(TAG_TAPS);
    }

    /**
     * Clicks the tag under a tap. A tap elsewhere on the text is left to the views around it, so
     * a post row still opens its post.
     */
    private static final View.OnTouchListener TAG_TAPS = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            TextView tv = (TextView) v;
            Layout layout = tv.getLayout();
            if (layout == null || !(tv.getText() instanceof Spanned)) return false;
            int line = layout.getLineForVertical((int) event.getY() - tv.getTotalPaddingTop() + tv.getScrollY());
            int offset = layout.getOffsetForHorizontal(line, event.getX() - tv.getTotalPaddingLeft() + tv.getScrollX());
            TagSpan[] tags = ((Spanned) tv.getText()).getSpans(offset, offset, TagSpan.class);
            if (tags.length == 0) return false;
            if (event.getAction() == MotionEvent.ACTION_UP) tags[0].onClick(tv);
            return true;
        }
    };
}
