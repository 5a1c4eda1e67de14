/*
 * Binds a list of Country items into a RecyclerView with a single row layout, and each row is
 * drawn by CountryViewHolder.bindCountry. The click handler is attached on each bind and reads the
 * listener only when a tap happens.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alnovel.android.Country;
import com.alnovel.android.CountryViewHolder;
import com.alnovel.android.R;

import java.util.List;

/**
 * Country picker list. A click forwards the country to the listener and writes its dial code into
 * selectedText.
 */
public class CountryListAdapter extends RecyclerView.Adapter {


    Context context;
    List countries;
    private CountryItemListener listener;
    private String selectedCountryName;
    private TextView selectedText;

    public CountryListAdapter(Context context, List countries, String selectedCountryName, TextView selectedText) {
        this.context = context;
        this.countries = countries;
        this.selectedCountryName = selectedCountryName;
        this.selectedText = selectedText;
    }

    public void bindCountry(CountryViewHolder holder, int pos) {

        final Country country = (Country) countries.get(pos);
        holder.bindCountry(country);

        // The position is captured at bind time, so a tap reports the index the row had when it
        // was last bound. Without a listener a tap does nothing at all, and the dial code is not
        // written either.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    listener.onItemClick(pos, country);
                    selectedText.setText(country.dialCodeText());
                }
            }
        });
    }


    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.country_list_item, parent, false);
        return new CountryViewHolder(view);
    }

    /**
     * This can be set after rows are bound, because the click handler reads the field at tap time.
     */
    public void setListener(CountryItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // countries is held by reference, so the count follows any changes the caller makes to its
        // list.
        return countries.size();
    }

    public interface CountryItemListener {
        // this is for the callback purpose
        void onItemClick(int position, Country country);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCountry((CountryViewHolder) holder, position);
    }
}
