/*
 * Fills a RecyclerView grid from a list of SoundItem, one cell per item showing its icon over its
 * background colour. onCreateViewHolder inflates a cell and finds its icon once, and
 * onBindViewHolder paints the cell and sets its tap handler. A tap goes through openSound, which
 * writes a preference and then asks the owning fragment's view controller for the timer screen.
 * The adapter keeps the caller's list object, so a saved position indexes that same list.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.sounds.babysleep.R;
import com.quaveren.sounds.babysleep.fragments.SoundGridFragment;

import java.util.ArrayList;

import data.SoundItem;

/**
 * One grid cell a sound, its icon on its colour. A tap saves the position as the "sample" that
 * the timer screen opens on, then opens that screen.
 */
public class SoundAdapter extends RecyclerView.Adapter<SoundAdapter.SoundHolder> {
    private final SoundGridFragment fragment;
    private final ArrayList<SoundItem> sounds;

    public SoundAdapter(SoundGridFragment fragment, ArrayList<SoundItem> sounds) {
        this.fragment = fragment;
        this.sounds = sounds;
    }

    /**
     * Holds the icon view found once at creation, so binding does not search the cell's views
     * again.
     */
    static class SoundHolder extends RecyclerView.ViewHolder {
        final ImageView icon;

        SoundHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.sound_icon);
        }
    }

    @NonNull
    @Override
    public SoundHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the cell itself, while passing the
        // parent still lets the layout's size parameters apply.
        return new SoundHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sound, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SoundHolder holder, int position) {
        SoundItem sound = sounds.get(position);
        holder.icon.setImageResource(sound.getIconRes());
        holder.icon.setBackgroundResource(sound.getBackgroundColorRes());
        // The position is read at tap time, not captured at bind time, so a cell that has moved
        // since binding reports where it is now.
        holder.itemView.setOnClickListener(v -> openSound(v.getContext(), holder.getBindingAdapterPosition()));
    }

    private void openSound(Context context, int position) {
        // apply() updates the in-memory value at once and writes to disk later, so the timer
        // screen opened on the next line already reads the new position.
        context.getSharedPreferences("SweetDreamsData", Context.MODE_PRIVATE).edit().putInt("sample", position).apply();
        fragment.getViewController().showSleepTimerFragment(true, true);
    }

    @Override
    public int getItemCount() {
        return sounds.size();
    }
}
