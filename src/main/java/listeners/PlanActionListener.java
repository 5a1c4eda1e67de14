package listeners;

/**
 * The plan screen's action listener, handed to MembershipPlansAdapter beside the selection
 * listener (ApplyPromoCodeActivity implements it). The adapter keeps it but calls nothing on it.
 */
public interface PlanActionListener {
}
