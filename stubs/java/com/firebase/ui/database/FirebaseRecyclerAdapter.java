// Stand-in for FirebaseUI's FirebaseRecyclerAdapter: mirrors a Query's children into a RecyclerView.
package com.firebase.ui.database;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

import java.util.ArrayList;
import java.util.List;

/**
 * Mirrors the query's children into a list, placing each added child after the one whose key it
 * names and notifying the RecyclerView of every insert, change or removal, then builds holders by
 * reflection through a View constructor. Unlike the real library, this stub has no case for moved
 * children.
 */
public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final Class<T> modelClass;
    private final int modelLayout;
    private final Class<VH> viewHolderClass;
    private final List<DataSnapshot> snapshots = new ArrayList<>();

    public FirebaseRecyclerAdapter(Class<T> modelClass, int modelLayout, Class<VH> viewHolderClass, Query query) {
        this.modelClass = modelClass;
        this.modelLayout = modelLayout;
        this.viewHolderClass = viewHolderClass;
        query.addChildEventListener(new ChildEventListener() {
            public void onChildAdded(DataSnapshot s, String previousChildName) {
                int i = previousChildName == null ? 0 : indexOf(previousChildName) + 1;
                snapshots.add(i, s);
                notifyItemInserted(i);
            }

            public void onChildChanged(DataSnapshot s, String previousChildName) {
                int i = indexOf(s.getKey());
                snapshots.set(i, s);
                notifyItemChanged(i);
            }

            public void onChildRemoved(DataSnapshot s) {
                int i = indexOf(s.getKey());
                snapshots.remove(i);
                notifyItemRemoved(i);
            }

            public void onCancelled(DatabaseError error) {
            }
        });
    }

    private int indexOf(String key) {
        int i = snapshots.size() - 1;
        while (i >= 0 && !snapshots.get(i).getKey().equals(key)) i--;
        return i;
    }

    protected abstract void populateViewHolder(VH viewHolder, T model, int position);

    public T getItem(int position) {
        return snapshots.get(position).getValue(modelClass);
    }

    public DatabaseReference getRef(int position) {
        return snapshots.get(position).getRef();
    }

    @Override
    public int getItemCount() {
        return snapshots.size();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        populateViewHolder(holder, getItem(position), position);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(modelLayout, parent, false);
        try {
            return viewHolderClass.getConstructor(View.class).newInstance(view);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
