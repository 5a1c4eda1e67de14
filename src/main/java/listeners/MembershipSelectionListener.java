package listeners;

import com.alnovel.android.Adapters.models.MembershipPlansModel;

/**
 * Hears which membership plan card is selected: MembershipPlansAdapter reports the checked plan
 * when it is bound and when it is tapped again (ApplyPromoCodeActivity implements it).
 */
public interface MembershipSelectionListener {

    void onPlanSelected(MembershipPlansModel plansModel);
}
