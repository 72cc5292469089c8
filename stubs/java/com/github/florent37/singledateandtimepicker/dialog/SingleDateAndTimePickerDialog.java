// Stand-in for com.github.florent37.singledateandtimepicker (not served by Maven Central),
// written from this app's calls: a dialog with a title, one wheel (NumberPicker) for each part of
// the date the Builder asks for, and OK/Cancel buttons. OK hands the chosen date, no later than
// maxDateRange, to the Listener.
package com.github.florent37.singledateandtimepicker.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class SingleDateAndTimePickerDialog {
    public interface Listener {
        void onDateSelected(Date date);
    }

    public static class Builder {
        private final Context context;
        private int backgroundColor = Color.WHITE, mainColor = Color.BLACK;
        private boolean curved;
        private Date maxDate;
        private SimpleDateFormat dayFormatter = new SimpleDateFormat("EEE d MMM");
        private boolean days = true, hours = true, minutes = true, month, years, daysOfMonth;
        private String title;
        private Listener listener;

        public Builder(Context context) { this.context = context; }
        public Builder backgroundColor(int color) { backgroundColor = color; return this; }
        public Builder mainColor(int color) { mainColor = color; return this; }
        /**
         * curved() here only rounds the corners of the dialog's background, unlike the library,
         * where it draws the wheels curved.
         */
        public Builder curved() { curved = true; return this; }
        public Builder maxDateRange(Date max) { maxDate = max; return this; }
        public Builder setDayFormatter(SimpleDateFormat formatter) { dayFormatter = formatter; return this; }
        public Builder displayDays(boolean on) { days = on; return this; }
        public Builder displayHours(boolean on) { hours = on; return this; }
        public Builder displayMinutes(boolean on) { minutes = on; return this; }
        public Builder displayMonth(boolean on) { month = on; return this; }
        public Builder displayYears(boolean on) { years = on; return this; }
        public Builder displayDaysOfMonth(boolean on) { daysOfMonth = on; return this; }
        public Builder title(String t) { title = t; return this; }
        public Builder listener(Listener l) { listener = l; return this; }

        public void display() {
            // This stub shows a plain centred Dialog, unlike the library, which shows the picker
            // as a bottom sheet.
            new SingleDateAndTimePickerDialog(this).show();
        }
    }

    private static final int DAY_SPAN = 365;   // the days wheel lists this many days up to the latest
    private final Builder b;
    private final Calendar latest = Calendar.getInstance(), chosen = Calendar.getInstance();

    private SingleDateAndTimePickerDialog(Builder builder) {
        b = builder;
        if (b.maxDate != null) latest.setTime(b.maxDate);
        else latest.add(Calendar.YEAR, 100);
        if (chosen.after(latest)) chosen.setTime(latest.getTime());
    }

    private void show() {
        Context c = b.context;
        final Dialog dialog = new Dialog(c);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * c.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(b.backgroundColor);
        if (b.curved) bg.setCornerRadius(pad);
        root.setBackground(bg);
        if (b.title != null) {
            TextView title = new TextView(c);
            title.setText(b.title);
            title.setTextColor(b.mainColor);
            title.setTextSize(18);
            title.setGravity(Gravity.CENTER);
            root.addView(title);
        }
        LinearLayout wheels = new LinearLayout(c);
        wheels.setGravity(Gravity.CENTER);
        root.addView(wheels);
        if (b.days) {
            final long base = latest.getTimeInMillis();
            String[] labels = new String[DAY_SPAN + 1];
            Calendar d = Calendar.getInstance();
            for (int i = 0; i <= DAY_SPAN; i++) {
                d.setTimeInMillis(base);
                d.add(Calendar.DAY_OF_YEAR, i - DAY_SPAN);
                labels[i] = b.dayFormatter.format(d.getTime());
            }
            long back = (base - chosen.getTimeInMillis()) / 86400000L;
            wheel(wheels, 0, DAY_SPAN, (int) Math.max(0, DAY_SPAN - back), labels, v -> {
                Calendar day = Calendar.getInstance();
                day.setTimeInMillis(base);
                day.add(Calendar.DAY_OF_YEAR, v - DAY_SPAN);
                chosen.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            });
        }
        final NumberPicker[] dayOfMonth = new NumberPicker[1];
        if (b.daysOfMonth) dayOfMonth[0] = wheel(wheels, 1, chosen.getActualMaximum(Calendar.DAY_OF_MONTH), chosen.get(Calendar.DAY_OF_MONTH), null, v -> chosen.set(Calendar.DAY_OF_MONTH, v));
        if (b.month) wheel(wheels, 0, 11, chosen.get(Calendar.MONTH), Arrays.copyOf(new DateFormatSymbols().getMonths(), 12), v -> setKeepingDay(Calendar.MONTH, v, dayOfMonth[0]));
        if (b.years) wheel(wheels, latest.get(Calendar.YEAR) - 120, latest.get(Calendar.YEAR), chosen.get(Calendar.YEAR), null, v -> setKeepingDay(Calendar.YEAR, v, dayOfMonth[0]));
        if (b.hours) wheel(wheels, 0, 23, chosen.get(Calendar.HOUR_OF_DAY), null, v -> chosen.set(Calendar.HOUR_OF_DAY, v));
        if (b.minutes) wheel(wheels, 0, 59, chosen.get(Calendar.MINUTE), null, v -> chosen.set(Calendar.MINUTE, v));
        LinearLayout buttons = new LinearLayout(c);
        buttons.setGravity(Gravity.END);
        root.addView(buttons);
        Button cancel = new Button(c), ok = new Button(c);
        cancel.setText(android.R.string.cancel);
        ok.setText(android.R.string.ok);
        for (Button button : new Button[]{cancel, ok}) {
            button.setTextColor(b.mainColor);
            button.setBackgroundColor(Color.TRANSPARENT);
            buttons.addView(button);
        }
        cancel.setOnClickListener(v -> dialog.dismiss());
        ok.setOnClickListener(v -> {
            dialog.dismiss();
            Date date = chosen.after(latest) ? latest.getTime() : chosen.getTime();
            if (b.listener != null) b.listener.onDateSelected(date);
        });
        dialog.setContentView(root);
        dialog.show();
    }

    private interface OnValue {
        void set(int value);
    }

    private NumberPicker wheel(LinearLayout parent, int min, int max, int value, String[] labels, final OnValue onValue) {
        NumberPicker p = new NumberPicker(b.context);
        p.setMinValue(min);
        p.setMaxValue(max);
        if (labels != null) p.setDisplayedValues(labels);
        p.setValue(Math.max(min, Math.min(max, value)));
        p.setOnValueChangedListener((picker, oldVal, newVal) -> onValue.set(newVal));
        parent.addView(p);
        return p;
    }

    // Changes month or year; the day of the month is kept where the new month has it.
    private void setKeepingDay(int field, int value, NumberPicker dayWheel) {
        int day = chosen.get(Calendar.DAY_OF_MONTH);
        chosen.set(Calendar.DAY_OF_MONTH, 1);
        chosen.set(field, value);
        int last = chosen.getActualMaximum(Calendar.DAY_OF_MONTH);
        chosen.set(Calendar.DAY_OF_MONTH, Math.min(day, last));
        if (dayWheel != null) {
            dayWheel.setMaxValue(last);
            dayWheel.setValue(chosen.get(Calendar.DAY_OF_MONTH));
        }
    }
}
