/*
 * Shows timelines in a vertical RecyclerView with swipe-to-dismiss rows and an add button. The
 * list starts empty. onViewCreated builds the adapter and attaches the touch handling, then queues
 * a GetTimelinesTask. When that task is posted on the event bus, onEventMainThread passes its list
 * to the adapter. Bus registration runs from onAttach to onDetach, and the event handler relies on
 * onViewCreated having already created the adapter.
 */
package co.touchlab.android.onesecondeveryday.ui.swipetodelete;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.tasks.GetTimelinesTask;
import android.support.v7.widget.DividerItemDecoration;
import co.touchlab.android.onesecondeveryday.ui.RecyclerItemClickListener;
import co.touchlab.android.threading.eventbus.EventBusExt;
import co.touchlab.android.threading.tasks.TaskQueue;

public class TimelinesFragment extends Fragment implements View.OnClickListener
{

  GestureDetectorCompat gestureDetector;
  ActionMode actionMode;

  RecyclerView recyclerView;
  SwipeToDeleteAdapter adapter;
  int itemCount;
  ImageButton fab;

  /**
   * Takes no arguments, so the fragment needs no Bundle set up.
   */
  public static TimelinesFragment newInstance()
  {
    TimelinesFragment fragment = new TimelinesFragment();
    return fragment;
  }

  public TimelinesFragment()
  {
    // Required empty public constructor
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_slide_to_delete, container, false);
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    // Registering here lets GetTimelinesTask events reach onEventMainThread while the fragment is
    // attached; onDetach undoes it.
    EventBusExt.getDefault().register(this);

  }

  @Override
  public void onDetach()
  {
    super.onDetach();

    EventBusExt.getDefault().unregister(this);

  }

  /**
   * The event bus calls this on the main thread for each posted GetTimelinesTask, and the task's
   * whole list replaces the adapter's contents.
   */
  public void onEventMainThread(GetTimelinesTask getTimelinesTask)
  {
    adapter.setItems(getTimelinesTask.list);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    layoutManager.scrollToPosition(0);

    fab = (ImageButton) view.findViewById(R.id.fab_add);
    fab.setOnClickListener(this);
    fab.setVisibility(View.VISIBLE);

    adapter = new SwipeToDeleteAdapter(getActivity());
    RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);

    recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
    recyclerView.setLayoutManager(layoutManager);
    // Tells RecyclerView that item changes never change its own size, so it can skip a full
    // relayout when rows are added or removed.
    recyclerView.setHasFixedSize(true);

    recyclerView.setAdapter(adapter);
    recyclerView.addItemDecoration(itemDecoration);

    // The scroll listener is made by this same touch listener instance, so both callbacks go to
    // one object.
    final SwipeDismissRecyclerViewTouchListener touchListener = new SwipeDismissRecyclerViewTouchListener(recyclerView);
    recyclerView.setOnTouchListener(touchListener);
    recyclerView.setOnScrollListener(touchListener.makeScrollListener());

    recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener()
    {
      @Override
      public void onItemClick(View view, int position)
      {
        //Show if you click on the main view, not on the swipable part.
        // This is where you would usually kick into another view/activity
        Toast.makeText(view.getContext(), "Clicked " + adapter.getItem(position), Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onItemDelete(View view, final int position)
      {
        // Remove the item on remove/button click
        Toast.makeText(view.getContext(), "Deleted " + adapter.getItem(position), Toast.LENGTH_SHORT).show();
        // Removing shifts every later row up by one, and the adapter animates the change.
        adapter.removeData(position);

      }
    }));

    // The load is queued last, after the adapter is attached, so its result has a list to fill.
    TaskQueue.loadQueueDefault(getActivity()).execute(new GetTimelinesTask());
  }

  private void removeItemFromList()
  {
    int position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    // We can remove the first visible item can call removeData with that index
    adapter.removeData(position);
  }

  @Override
  public void onClick(View view)
  {
    final int id = view.getId();
    // Only the add button's id is handled; clicks from any other view do nothing.
    if (id == R.id.fab_add)
    {
      addItemToList();
    }
  }

  /**
   * The visible effect of pressing the add button is the toast below; the list itself is not
   * changed.
   */
  private void addItemToList()
  {
    int position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
    position += 1;
    Toast.makeText(getActivity(), "addItemToList()", Toast.LENGTH_SHORT).show();

  }
}
