/*
 * Lists the control unit's errors. An ErrorsRetriever fetches them each time the fragment attaches
 * and whenever update is called, then reports back through errorsRetrieved, which puts a new
 * adapter on the list. Because the instance is retained, the last error list survives a
 * configuration change.
 */
package it.zenralor.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import it.zenralor.app.R;
import it.zenralor.app.adapters.ErrorAdapter;
import it.zenralor.app.errors.CuError;
import it.zenralor.app.errors.ErrorsRetriever;

import java.util.ArrayList;

public class ErrorsFragment extends Fragment implements
		ErrorsRetriever.ErrorsRetrieverCallback {
	/**
	 * Created along with the fragment, with the fragment as its callback, so it already exists
	 * when onAttach starts a retrieval.
	 */
	private ErrorsRetriever er = new ErrorsRetriever(this);
	private ArrayList<CuError> errors;
	private ListView lv;
	private ErrorAdapter ea;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_errors, container, false);
		setRetainInstance(true);
		// A retained instance keeps its earlier list, so a new list is made only the first time.
		if (errors==null)
			errors = new ArrayList<CuError>();
		lv = (ListView) v.findViewById(R.id.errorList);
		return v;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		er.retrieve();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void errorsRetrieved(ArrayList<CuError> errors) {
		// The result can arrive after the fragment has detached; without an activity, no adapter
		// can be built.
		if (getActivity()!=null){
			this.errors = errors;
			ea = new ErrorAdapter(errors, getActivity());
			lv.setAdapter(ea);
		}
	}	
	public void update(){
		er.retrieve();
	}
	
	public void delete(){
		er.delete();
		// Asks the retriever to delete, then refreshes the adapter built by the last
		// errorsRetrieved.
		ea.notifyDataSetChanged();
	}
}
