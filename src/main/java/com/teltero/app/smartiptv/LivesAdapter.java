/*
 * Binds a list of Livestream objects to rows inflated from list_row_live, one row per list
 * element. Each holder looks up its four child views once. onBindViewHolder then fills them from
 * the element at the row's position, loading the logo image asynchronously with Glide.
 */
package com.teltero.app.smartiptv;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

public class LivesAdapter extends RecyclerView.Adapter<LivesAdapter.MyViewHolder> {
    /**
     * Held by reference and not copied. getItemCount reads its size on each call, so changes to
     * the list appear once the adapter is notified.
     */
    private List<Livestream> liveList;


    public class MyViewHolder extends RecyclerView.ViewHolder  {
        public TextView title, genre, views;
        ImageView thumb;

        public MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.livetitle);
            genre = view.findViewById(R.id.genre);
            thumb = view.findViewById(R.id.liveicon);
            views = view.findViewById(R.id.views);
        }
    }


    public LivesAdapter(List<Livestream> liveList) {
        this.liveList = liveList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is still
        // passed so the row's layout params resolve against it.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_live, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Livestream live = liveList.get(position);
        holder.title.setText(live.getTitle());
        holder.genre.setText(live.getGenre());
        // The logo file name is appended to a fixed image path. The novideo drawable shows until
        // the image loads.
        Glide.with(holder.thumb.getContext()).load("http://iptv.example/app/img/" + live.getTvlogo()).placeholder(R.drawable.novideo).into(holder.thumb);
        // The field named views shows the stream description, not a count.
        holder.views.setText(live.getDescription());
    }

    @Override
    public int getItemCount() {
        return liveList.size();
    }

}
