/*
 * Shows the office-hours schedule switch and a list of days. The switch's state is read from and
 * saved to GeneralPreferences, and it shows or hides the list. The days come from the
 * HoursViewModel scoped to the activity. Tapping a row asks that view model to load the day at
 * that position and then navigates to the daily screen, which uses the same view model instance.
 * loadDays is called after the days observer is registered, so whatever it publishes reaches the
 * list.
 */
package com.rallavik.messenger.profile.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.R
import com.rallavik.messenger.events.holder.HoursViewModel
import com.rallavik.messenger.officehours.ui.DayHoursAdapter
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.ui.components.ListDividerDecoration
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.utils2.makeVisible

class OfficeHoursFragment : Fragment() {
    var recyclerView: RecyclerView? = null
        private set

    /**
     * True makes the list visible and false removes it from the layout.
     */
    private fun setRecyclerVisible(value: Boolean) {
        if (value) {
            recyclerView?.makeVisible()
        } else if (!value) {
            recyclerView?.makeGone()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?

    ): View? {
        val view: View = inflater.inflate(
            R.layout.fragment_office_hours,
            container, false
        )
        // Getting the view model from the activity, not the fragment, is what lets the daily
        // screen see the day loaded here.
        val officeHoursViewModel = activity?.let {
            ViewModelProviders.of(it).get(HoursViewModel::class.java)
        }
        recyclerView = view.findViewById(R.id.recyclerViewDays)
        val navController = NavHostFragment.findNavController(this)

        view.findViewById<Switch>(R.id.switchOfficeHours).also {
            // The stored state is applied before the listener is attached, so restoring it does
            // not write back to preferences.
            it.isChecked = GeneralPreferences.instance.isOfficeScheduleEnabled()
            setRecyclerVisible(it.isChecked)
            it.setOnCheckedChangeListener { _, isChecked ->
                GeneralPreferences.instance.setOfficeScheduleEnabled(isChecked)
                setRecyclerVisible(isChecked)
            }
        }

        val layoutManager = LinearLayoutManager(context)
        recyclerView?.layoutManager = layoutManager
        context?.also {
            recyclerView?.addItemDecoration(ListDividerDecoration(it))
        }
        // This observer is tied to the view's lifecycle. Each emission builds a new adapter, and a
        // null list clears the adapter.
        officeHoursViewModel?.days?.observe(viewLifecycleOwner, Observer {
            val adapter = it?.let {
                DayHoursAdapter(it, { position ->
                    officeHoursViewModel?.loadDay(position)
                    navController.navigate(R.id.dailyOfficeHoursFragment)
                })
            }
            recyclerView?.adapter = adapter
        })
        officeHoursViewModel?.loadDays()
        return view
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

    }
}
