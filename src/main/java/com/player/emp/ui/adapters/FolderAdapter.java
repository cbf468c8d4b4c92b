/*
 * Shows a list of folder cards and opens a detail screen for the tapped folder. The adapter
 * creates each card's holder, which sets its default icon and grey panel once, then binding fills
 * in the folder's name and summary and stores the folder on the holder. A tap hands that stored
 * folder to DetailActivity inside a nested bundle, with a shared-element animation of the card
 * image where the platform supports it.
 */
package com.player.emp.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.player.emp.R;
import com.player.emp.model.mediastore.Folder;
import com.player.emp.ui.DetailActivity;

import java.util.ArrayList;

public class FolderAdapter extends RecyclerView.Adapter {

    private ArrayList<Folder> folders = null;
    private Context context = null;

    /**
     * The list is kept by reference, so callers that change it must notify the adapter; on
     * Lollipop and later the context must be an Activity, because the tap handler casts it to
     * start the transition.
     */
    public FolderAdapter(ArrayList<Folder> folders, Context context){
        this.context = context;
        this.folders = folders;
    }

    public FolderViewHolder createFolderViewHolder(ViewGroup parent, int viewType){
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_cards, parent, false);
        FolderViewHolder vh = new FolderViewHolder(v);

        return vh;
    }

    public class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public TextView title;
        public TextView description;
        public LinearLayout panel;
        public ImageView image;
        public Folder folder = null;

        public FolderViewHolder(View v){
            super(v);
            v.setOnClickListener(this);
            title = (TextView) v.findViewById(R.id.card_title);
            description = (TextView) v.findViewById(R.id.card_description);
            panel = (LinearLayout) v.findViewById(R.id.card_panel);
            image = (ImageView) v.findViewById(R.id.card_image);

            // Icon and panel colour are the same for every card, so they are set here once rather
            // than on each bind.
            this.image.setImageResource(R.drawable.default_folder);
            this.panel.setBackgroundColor(Color.parseColor("#595759"));
        }

        @Override
        public void onClick(View view) {

            // DetailActivity must read the folder back with the same keys: the outer extra
            // "_EXTRA_" holds a bundle whose "_FOLDER_" entry is the parcelable folder.
            Intent intent = new Intent(context, DetailActivity.class);

            Bundle extra = new Bundle();
            extra.putParcelable("_FOLDER_", folder);
            intent.putExtra("_EXTRA_", extra);

            // Scene transitions and View.getTransitionName exist only from Lollipop, and the cast
            // below requires the adapter's context to be an Activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                Pair<View, String> p1 = Pair.create((View)image, image.getTransitionName());
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        (Activity)context, p1);

                context.startActivity(intent, options.toBundle());
            }
            else{
                context.startActivity(intent);
            }

        }
    }

    public void bindViewHolder(FolderViewHolder holder, int position){

        Folder f = folders.get(position);

        holder.title.setText(f.getName());
        // For example a folder at /music/rock with 12 songs reads "/music/rock - 12 tracks".
        holder.description.setText(f.getPath() + " - " + f.getSongs().size() + " tracks");
        // Kept so that a later tap on this recycled card opens the folder now shown in it.
        holder.folder = f;

    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((FolderAdapter.FolderViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFolderViewHolder(parent, viewType);
    }
}
