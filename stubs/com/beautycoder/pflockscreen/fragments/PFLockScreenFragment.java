// Stand-in for the PFLockScreen PIN lock screen library: a 4-digit PIN pad built in code.
// There is no fingerprint hardware support, so the fingerprint callbacks never fire.
package com.beautycoder.pflockscreen.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.beautycoder.pflockscreen.PFFLockScreenConfiguration;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Builds a title, a row of dots and a 3x4 key grid in code, with entered digits kept in a buffer.
 * Digits stop being added at four, delete removes the last one, and OK does nothing unless exactly
 * four are entered. On OK the code is hashed with encodeCode. In MODE_CREATE the hash goes to the
 * create listener. Otherwise it is compared with the value from setEncodedPinCode: a match calls
 * onCodeInputSuccessful, and a mismatch clears the entry and calls onPinLoginFailed. With no
 * configuration, the fragment shows an empty title and uses auth mode.
 */
public class PFLockScreenFragment extends Fragment {

    public interface OnPFLockScreenCodeCreateListener {
        void onCodeCreated(String encodedCode);
    }

    public interface OnPFLockScreenLoginListener {
        void onCodeInputSuccessful();

        void onFingerprintSuccessful();

        void onPinLoginFailed();

        void onFingerprintLoginFailed();
    }

    private static final int CODE_LENGTH = 4;
    private static final String DELETE_TEXT = "\u232B";
    private static final String OK_TEXT = "OK";
    private static final String DOT = "\u25CF";

    private PFFLockScreenConfiguration configuration;
    private String encodedPinCode;
    private OnPFLockScreenLoginListener loginListener;
    private OnPFLockScreenCodeCreateListener codeCreateListener;

    private final StringBuilder code = new StringBuilder();
    private TextView codeView;

    public void setConfiguration(PFFLockScreenConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setEncodedPinCode(String encodedPinCode) {
        this.encodedPinCode = encodedPinCode;
    }

    public void setLoginListener(OnPFLockScreenLoginListener listener) {
        this.loginListener = listener;
    }

    public void setCodeCreateListener(OnPFLockScreenCodeCreateListener listener) {
        this.codeCreateListener = listener;
    }

    /** Base64 (NO_WRAP) of the SHA-256 digest of the code's UTF-8 bytes. */
    public static String encodeCode(String code) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(code.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        android.content.Context context = inflater.getContext();

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(Color.WHITE);
        root.setClickable(true);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView titleView = new TextView(context);
        titleView.setText(configuration != null ? configuration.getTitle() : "");
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(20);
        titleView.setGravity(Gravity.CENTER);
        root.addView(titleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        codeView = new TextView(context);
        codeView.setTextColor(Color.BLACK);
        codeView.setTextSize(24);
        codeView.setGravity(Gravity.CENTER);
        root.addView(codeView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        updateCodeView();

        String[][] keys = {
                {"1", "2", "3"},
                {"4", "5", "6"},
                {"7", "8", "9"},
                {DELETE_TEXT, "0", OK_TEXT}
        };
        for (String[] rowKeys : keys) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (String key : rowKeys) {
                row.addView(createKey(context, key), new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
            root.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        codeView = null;
    }

    private Button createKey(android.content.Context context, final String key) {
        Button button = new Button(context);
        button.setText(key);
        if (DELETE_TEXT.equals(key)) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteDigit();
                }
            });
        } else if (OK_TEXT.equals(key)) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submit();
                }
            });
        } else {
            button.setTag(key);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addDigit(key);
                }
            });
        }
        return button;
    }

    private void addDigit(String digit) {
        if (code.length() < CODE_LENGTH) {
            code.append(digit);
            updateCodeView();
        }
    }

    private void deleteDigit() {
        if (code.length() > 0) {
            code.setLength(code.length() - 1);
            updateCodeView();
        }
    }

    private void submit() {
        if (code.length() != CODE_LENGTH) {
            return;
        }
        String encoded = encodeCode(code.toString());
        int mode = configuration != null
                ? configuration.getMode() : PFFLockScreenConfiguration.MODE_AUTH;
        if (mode == PFFLockScreenConfiguration.MODE_CREATE) {
            if (codeCreateListener != null) {
                codeCreateListener.onCodeCreated(encoded);
            }
        } else if (encoded.equals(encodedPinCode)) {
            if (loginListener != null) {
                loginListener.onCodeInputSuccessful();
            }
        } else {
            code.setLength(0);
            updateCodeView();
            if (loginListener != null) {
                loginListener.onPinLoginFailed();
            }
        }
    }

    private void updateCodeView() {
        if (codeView == null) {
            return;
        }
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < code.length(); i++) {
            dots.append(DOT);
        }
        codeView.setText(dots.toString());
    }
}
