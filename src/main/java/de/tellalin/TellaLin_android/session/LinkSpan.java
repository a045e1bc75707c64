package de.tellalin.TellaLin_android.session;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Erzeuge mit Hilfe dieser Hilfsklasse für Textteile auf Textfeldern Hypertext-Attribute
 */
public class LinkSpan
        extends ClickableSpan
        implements View.OnClickListener {

    private LinkSpan.ClickListener listener;
    private boolean underlined;

    public LinkSpan(final boolean useUnderline, final LinkSpan.ClickListener listener) {
        this.underlined = useUnderline;
        this.listener = listener;
    }

    /**
     * Shortcut for makeLinkableWithUnderline with the underline switched on.
     */
    public static void makeLinkable(final TextView view,
                                    final String linkableText,
                                    final LinkSpan.ClickListener listener) {
        makeLinkableWithUnderline(view, linkableText, true, listener);
    }

    /**
     * Only the first occurrence of linkableText gets the span. For the text "Read the terms" and
     * linkableText "terms", start is 9 and end is 14.
     */
    public static void makeLinkableWithUnderline(final TextView view,
                                    final String linkableText,
                                    final boolean useUnderline,
                                    final LinkSpan.ClickListener listener) {
        /* Read the text from TextView and store in str */
        CharSequence str = view.getText();
        String strTemp = str.toString();
        /* Initialize our span by passing the flag value for use of underline */
        LinkSpan span = new LinkSpan(useUnderline, listener);
        /* Get start index of required text */
        int start = strTemp.indexOf(linkableText);
        /* Get end index */
        final int end = start + linkableText.length();

        // When the text is absent, end has no meaning, so this return has to stay before any
        // setSpan call. The view is then left unchanged.
        if (start == -1) {
            return; /* text must be part of the element */
        }

        /* Set text's link related properties using the above span instance */
        if (str instanceof Spannable) {
            ((Spannable) str).setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // A plain CharSequence cannot hold spans, so a spannable copy is put back on the view.
            // The Spannable branch above changes the existing text in place instead.
            SpannableString sp = SpannableString.valueOf(str);
            sp.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(sp);
        }

        /* Finally set the movement method */
        if (! (view.getMovementMethod() instanceof LinkMovementMethod))
        {
            // Without LinkMovementMethod, taps never reach the span's onClick. An existing
            // LinkMovementMethod is kept as it is.
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void onClick(final View view) {
        // With a null listener, the span still draws but clicks do nothing.
        if (listener != null) {
            listener.onClick();
        }
    }

    @Override
    public void updateDrawState(final TextPaint textPaint) {
        // The super call sets link colour and underline. The local flag has to be applied after
        // it, otherwise it would be overwritten.
        super.updateDrawState(textPaint);
        /* Set use of underline based on our local flag */
        textPaint.setUnderlineText(underlined);
    }

    public interface ClickListener {
        void onClick();
    }
}
