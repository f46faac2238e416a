/*
 * Base fragment for screens that talk to their host activity: onAttach casts the host to
 * ViewController and keeps it for getViewController, and onDetach dismisses every alert and
 * progress dialog held in the two lists, then empties them.
 */
package com.quaveren.sounds.babysleep.fragments;

import android.app.ProgressDialog;
import android.content.Context;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * Each instance keeps the host it attached to.
 */
public class ControllerFragment extends Fragment {

    public interface ViewController {
        public void setMenuEnabled(boolean enabled);
        public void showSleepTimerFragment(boolean noCache, boolean animation);
        public void onRetry();
        public void onContentReady();
        public void onFragmentResumed();
        public void showMessageDialog(Context context, String title, String message);
        public void stopAllSounds(boolean enabled);
    }

    private ViewController viewController;
    private ArrayList<androidx.appcompat.app.AlertDialog> dialogs = new ArrayList<>();
    private ArrayList<ProgressDialog> progressDialogs = new ArrayList<>();

    @Override
    public void onDetach() {
        super.onDetach();

        // Dismissing before clearing keeps no dialog on screen after its host detaches, and the
        // emptied lists start fresh for the next attach.
        for (androidx.appcompat.app.AlertDialog d : dialogs) d.dismiss();
        dialogs.clear();

        for (ProgressDialog pd : progressDialogs) pd.dismiss();
        progressDialogs.clear();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public ViewController getViewController() {
        return viewController;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement ViewController is rejected here with a
            // ClassCastException naming it, so no subclass runs with a host of the wrong type.
            viewController = (ViewController) context;
        } catch (ClassCastException e) {
            // El contexto con el que se enlaza este Fragmento no implementó la interface
            throw new ClassCastException(context.toString() + " must implement ViewController");

        }
    }
}
