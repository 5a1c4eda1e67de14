/*
 * Shows membership plans as selectable cards, where the checked flag on each MembershipPlansModel
 * decides which card is drawn as selected. onBindViewHolder styles a card through bindPlanItem,
 * fills in its title, price and per-month price, and reports a checked plan to selectionListener.
 * A tap on a card or its selector moves the checked flag from the previously checked plan to the
 * tapped one and refreshes both rows, so the listener learns of the new choice through the rebind.
 * Card colors come from three four-entry palettes indexed by position modulo 4.
 */
package adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alnovel.android.Adapters.models.MembershipPlansModel;
import com.alnovel.android.R;
import com.alnovel.android.Util.Utils;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;

import listeners.MembershipSelectionListener;
import listeners.PlanActionListener;

public class MembershipPlansAdapter extends RecyclerView.Adapter {

    static String packageName;
    private Context context;
    Typeface typeface;
    /**
     * Row types. The viewType field below is set once in the constructor and makes every row the
     * same type.
     */
    static int viewTypeMembership = 1, viewTypeOther = 2;
    List plans;
    MembershipSelectionListener selectionListener;
    PlanActionListener planActionListener;
    int viewType;
    Utils utils;
    float itemWidth;
    /**
     * Index of the selected card, or -1 when none is selected. bindPlanItem sets it, and clicks
     * reload it through findCheckedPosition.
     */
    int checkedPosition = -1;

    /**
     * Three parallel palettes of four colors each, indexed by position modulo 4, so cards 0, 4 and
     * 8 share colors.
     */
    public String[] accentColors = new String[4],lightColors = new String[4],strongColors = new String[4];

    public MembershipPlansAdapter(Context context, Typeface typeface, int viewType, MembershipSelectionListener selectionListener, PlanActionListener planActionListener) {
        this.context = context;
        this.typeface = typeface;
        this.viewType = viewType;
        this.selectionListener = selectionListener;
        this.planActionListener = planActionListener;
        utils = new Utils();

        lightColors[0] = "#ffe8e1";
        lightColors[1] = "#f1eeff";
        lightColors[2] = "#e0f8ff";
        lightColors[3] = "#ebffeb";

        // For an opaque color, toHexString gives eight hex digits, so this entry is in #AARRGGBB
        // form while the others are #RRGGBB.
        accentColors[0] = "#"+Integer.toHexString(ContextCompat.getColor(context,R.color.orange_dark));
        accentColors[1] = "#7558ff";
        accentColors[2] = "#33c3ff";
        accentColors[3] = "#5ffa5f";

        strongColors[0] = "#ffaf8c";
        strongColors[1] = "#9b87ff";
        strongColors[2] = "#6fdcff";
        strongColors[3] = "#9bff9b";

        itemWidth =  utils.getItemWidth(context);

     }

    public void setPlans(List plans) {
        this.plans = plans;
    }

    /**
     * A selected card gets the tick, no container padding and the accent pair on its selector. An
     * unselected card gets an empty image, 3 dp of padding on every side and a white and strong
     * pair on its selector. For position 5 the color index is 1, so the second entry of each
     * palette is used.
     */
    public void bindPlanItem(int pos,MembershipViewHolder holder,boolean isSelected){

        int colorCode = pos % 4;

        if(isSelected){
            holder.selectorImage.setImageResource(R.drawable.kj_tick);
            holder.container.setPadding(0,0,0,0);
            utils.setRoundedBackground(context,holder.selectorImage,accentColors[colorCode] , accentColors[colorCode],100,1);
            utils.setRoundedBackground(context,holder.mainLayout,lightColors[colorCode] , accentColors[colorCode] ,12,4);
            checkedPosition = pos;
        }else{
            holder.container.setPadding(
                    utils.dpToPx(context,3),
                    utils.dpToPx(context,3),
                    utils.dpToPx(context,3),
                    utils.dpToPx(context,3));
            holder.selectorImage.setImageResource(R.drawable.no_drawable);
            utils.setRoundedBackground(context,holder.selectorImage,"#ffffff" , strongColors[colorCode],100,4);
            utils.setRoundedBackground(context,holder.mainLayout,lightColors[colorCode] , lightColors[colorCode],12,4);
        }

    }

    @Override
    public int getItemCount() {
        return plans.size();
    }

    /**
     * Linear scan that returns the first checked plan, or -1 when none is checked; if several are
     * checked, only the first is found.
     */
    private int findCheckedPosition() {
        for (int i = 0; i < plans.size(); i++) {
            if (((MembershipPlansModel) plans.get(i)).isChecked()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Ignores the position, so every row takes the type given to the constructor.
     */
    @Override
    public int getItemViewType(int pos) {

        int val = 0;

        if(viewType == viewTypeMembership){
            val = viewTypeMembership;
        }else {
            val = viewTypeOther;
        }

        return val;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        if (holder instanceof MembershipViewHolder) {
            MembershipPlansModel mp = (MembershipPlansModel) plans.get(pos);
            MembershipViewHolder p = (MembershipViewHolder) holder;

            // Selection styling follows the model's checked flag, not checkedPosition.
            bindPlanItem(pos,p,mp.isChecked());

            if(mp.getMembershipPlans().getIsLifetimePlan() == 1) {
                p.titleText.setText("Lifetime Membership");
            }else{
                p.titleText.setText(
                        utils.formatPeriod(mp.getMembershipPlans().getValPeriod()) + " Membership");
            }

            // Currency.getInstance throws IllegalArgumentException for a code that is not an ISO
            // 4217 currency code, and getSymbol depends on the default locale.
            Currency currency = Currency.getInstance(mp.getMembershipPlans().getPriceCurrencyCode());
            String symbol = currency.getSymbol();
            p.priceText.setText(symbol + mp.getMembershipPlans().getPrice());

            // Integer division runs before widening to double, so days are truncated to whole
            // months: 365 gives 12 and 90 gives 3. A period under 30 days counts as its fraction of
            // a month (7 gives about 0.23), as the divide below needs a count above zero.
            int days = Integer.parseInt(mp.getMembershipPlans().getValPeriod());
            double monthCount = days < 30 ? days / 30.0 : days / 30;

            // The price string goes into BigDecimal exactly, and a non-numeric price throws
            // NumberFormatException.
            BigDecimal ammount = new BigDecimal(mp.getMembershipPlans().getPrice());
            BigDecimal month = new BigDecimal(monthCount);

            p.importantLayout.setVisibility(View.GONE);
            p.knowMoreText.setVisibility(View.GONE);

            // The monthly price is floored to two decimals. A price of 1200 over 365 days is 1200
            // / 12 = 100.00. A price of 10 over 7 days is 10 / 0.2333... = 42.857..., shown as
            // 42.85. A 0-day period gives a zero divisor, and divide then throws
            // ArithmeticException.
            ammount = ammount.divide(month, 2, BigDecimal.ROUND_FLOOR);

            p.priceText.setTypeface(typeface);
            // Clears every paint flag, so a recycled holder starts without strike-through or
            // underline.
            p.priceText.setPaintFlags(0);
            p.priceText.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);

            // The extra label shows only for a non-empty description, in the accent color of the
            // card's palette slot.
            if(mp.getMembershipPlans().getDesc() != null &&
                    !mp.getMembershipPlans().getDesc().isEmpty()){
                p.extraText.setVisibility(View.VISIBLE);
                p.extraText.setText(mp.getMembershipPlans().getDesc());
                utils.setRoundedBackground(context,p.extraText,accentColors[pos % 4] , accentColors[pos % 4],20,2);
            }else{
                p.extraText.setVisibility(View.GONE);
            }

            // Lifetime plans hide the per-month line, even though the monthly figure above is
            // still computed from their period.
            if(mp.getMembershipPlans().getIsLifetimePlan() == 1){
                p.descText.setVisibility(View.GONE);
            }else{
                p.descText.setVisibility(View.VISIBLE);
                p.descText.setText
                        (symbol + (utils.formatPrice(ammount.toString())) + " per month" );
            }

            // Every bind of the checked card reports it, which is how a selection made by tapping
            // reaches selectionListener after notifyItemChanged. Any exception thrown here,
            // including one from a null listener, is caught and dropped.
            if(mp.isChecked()){
                try {
                    selectionListener.onPlanSelected(mp);
                } catch (Exception e) {

                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        packageName = context.getPackageName();

        RecyclerView.ViewHolder viewHolder = null;

        View view;

        // Only the membership type builds a holder, and null is returned for any other type.
        // Inflating with a null parent leaves the root's layout_ attributes unapplied.
        if (viewType == viewTypeMembership) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.memship_plans_item, null);
            MembershipViewHolder premiumViewHolder = new MembershipViewHolder(view);
            viewHolder = premiumViewHolder;

        }

        return viewHolder;
    }

    /**
     * Caches the card's views once, and the shared typeface is applied to the info bar, title and
     * price at creation.
     */
    class MembershipViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RelativeLayout mainLayout,importantLayout,importantNoteLayout,container;
        LinearLayout topLayout,importantNoteContainer;
        ImageView selectorImage;
        TextView priceText,descText, titleText,extraText,infoBar,knowMoreText;

        public MembershipViewHolder(View itemView) {
            super(itemView);
            mainLayout = (RelativeLayout) itemView.findViewById(R.id.mainlayout);
            topLayout = (LinearLayout) itemView.findViewById(R.id.top1);
            priceText = (TextView) itemView.findViewById(R.id.plan_price);
            descText = (TextView) itemView.findViewById(R.id.plan_desc);
            titleText = (TextView) itemView.findViewById(R.id.plan_title);
            selectorImage =  itemView.findViewById(R.id.selector_img);
            container = itemView.findViewById(R.id.view);
            extraText = itemView.findViewById(R.id.extra);
            importantLayout = itemView.findViewById(R.id.important_layout);
            importantNoteLayout = itemView.findViewById(R.id.important_note_layout);
            importantNoteContainer = itemView.findViewById(R.id.imp_note_container);
            infoBar = itemView.findViewById(R.id.infoBar);
            knowMoreText = itemView.findViewById(R.id.know_more);

            infoBar.setTypeface(typeface);
            titleText.setTypeface(typeface);
            priceText.setTypeface(typeface);

            // know_more has no case in onClick, so its taps change nothing.
            mainLayout.setOnClickListener(this);
            selectorImage.setOnClickListener(this);
            knowMoreText.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {

            // The layout position, which is the index as last laid out, picks the tapped plan.
            int pos = getLayoutPosition();
            MembershipPlansModel mp = (MembershipPlansModel) plans.get(pos);

            // Card and selector taps run the same steps. For example, with plan 2 checked and plan
            // 0 tapped, findCheckedPosition gives 2, plan 0 is checked, plan 2 is unchecked and
            // rows 0 and 2 refresh. Rebinding row 0 then styles it as selected and calls
            // onPlanSelected.
            switch (view.getId()){
                case R.id.selector_img:
                    // checkedPosition is looked up from the list here, so it holds the previous
                    // choice even if that card has not been bound yet. Both rows are
                    // refreshed so their styling swaps.
                    if(!mp.isChecked()){
                        checkedPosition = findCheckedPosition();
                        ((MembershipPlansModel)plans.get(pos)).setChecked(true);
                        if(checkedPosition != -1) {
                            ((MembershipPlansModel)plans.get(checkedPosition))
                                    .setChecked(false);
                        }
                        notifyItemChanged(pos);
                        notifyItemChanged(checkedPosition);
                    }else{

                        // Tapping the plan that is already checked reports it to the listener
                        // directly.
                        try{
                            selectionListener.onPlanSelected(mp);
                        }catch (Exception e){

                        }
                    }
                    break;
                case R.id.mainlayout:
                    if(!mp.isChecked() ){
                        checkedPosition = findCheckedPosition();
                        ((MembershipPlansModel)plans.get(pos)).setChecked(true);
                        if(checkedPosition != -1) {
                            ((MembershipPlansModel)plans.get(checkedPosition))
                                    .setChecked(false);
                        }
                        notifyItemChanged(pos);
                        notifyItemChanged(checkedPosition);
                    }else{
                        try{
                            selectionListener.onPlanSelected(mp);
                        }catch (Exception e){

                        }
                    }
                    break;
            }
        }
    }
}
