/*
 * Binds a list of Movie feed items to list_row rows, with one row per item and a single view type.
 * Each bind fills the title, source name and time, loads the thumbnail with Glide, and sets a
 * click listener that calls the owning fragment's openAds. The list is kept by reference, so the
 * owner's later edits show up once it notifies the adapter.
 */
package com.velrero.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mopub.nativeads.NativeAd;
import com.velrero.R;
import com.velrero.app.GlideApp;
import com.velrero.fragment.Fragment1;
import com.velrero.model.Movie;

import java.util.List;

public class CustomListAdapter extends RecyclerView.Adapter<CustomListAdapter.MovieViewHolder> {

    private final Fragment1 fragment;
    private final Context context;
    private final List<Movie> movieItems;

    public CustomListAdapter(Fragment1 fragment, Context context, Activity activity, List<Movie> movieItems, List<NativeAd> mopubItems) {
        this.fragment = fragment;
        this.context = context;
        this.movieItems = movieItems;
    }

    @Override
    public MovieViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row, parent, false);
        return new MovieViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MovieViewHolder holder, int position) {
        // The position comes from RecyclerView and stays below getItemCount, which reads the same
        // list's size.
        Movie movie = movieItems.get(position);
        holder.title.setText(movie.getTitle());
        holder.name.setText(movie.getnewsName());
        holder.time.setText(movie.getnewsTime());
        GlideApp.with(context).load(movie.getThumbnailUrl()).into(holder.thumbnail);
        // Every bind replaces the recycled row's old listener, and the position is not captured,
        // so every row's tap does the same thing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.openAds();
            }
        });
    }

    @Override
    public int getItemCount() {
        return movieItems.size();
    }

    static class MovieViewHolder extends RecyclerView.ViewHolder {
        TextView title, name, time;
        ImageView thumbnail;

        MovieViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            name = itemView.findViewById(R.id.name);
            time = itemView.findViewById(R.id.time);
            thumbnail = itemView.findViewById(R.id.thumbnail);
        }
    }
}
