/*
 * Feeds a RecyclerView with four kinds of rows: a header with personal-expense, add-friend and
 * membership controls; one row per friend showing balance and last activity; an error, empty or
 * loading row; and a blank placeholder. getItemViewType turns each ExpenseItem's item type into a
 * view type, onCreateViewHolder inflates the matching layout, and onBindViewHolder hands the
 * holder to the matching bind method. The header holder stores its membership views in adapter
 * fields, which updateMembershipStatus and showShimmer later read. Several handlers cast the
 * hosting activity to ExpenseMainActivity and call back into it to add friends, reload data or
 * open the purchase screen.
 */
package com.alnovel.android.Expense;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.alnovel.android.App;
import com.alnovel.android.ApplyPromoCodeActivity;
import com.alnovel.android.BaseActivity;
import com.alnovel.android.Expense.PersonalExpense.PersonalExpenseMainActivity;
import com.alnovel.android.R;
import com.alnovel.android.Util.Utils;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import model.ExpenseItem;

public class ExpenseAllUserAdapter extends RecyclerView.Adapter
{
  private Context context;
  /**
   * Backing list read by every callback; it is null until setItems runs, so setItems must be
   * called before the RecyclerView asks for the item count.
   */
  private ArrayList items;
  ArrayList data = new ArrayList();
  Typeface titleTypeface, bodyTypeface;
  androidx.appcompat.app.AppCompatActivity activity;

  /**
   * Shared by the user-row and header click handlers, so an accepted tap on either kind of row
   * also debounces the other (800 ms window for users, 1000 ms for the header).
   */
  private long lastClickTime = 0;
  String selectedName = "", selectedId = "";
  private long lastSelectedTime = 0;
  int pendingCount = 0, selectedCount = 0;
  String selectedTitle = "";
  String selectedUserId, lastExpenseId = "", lastDescription = "";
  /**
   * Header views assigned by HeaderViewHolder's constructor and read by updateMembershipStatus;
   * they stay null until a header row has been created.
   */
  LinearLayout buyMembershipLayout, persExpenseLayout, buyButtonLayout, buyExtendContainer;
  ImageView buyMembershipImage;
  TextView proceedText;
  Utils utils;
  NameFormatter nameHelper;
  /**
   * Static, so it is overwritten with the package name each time an adapter is constructed.
   */
  static String packageName;
  /**
   * container is the header area that receives the shimmer placeholder while the purchase state is
   * not 1.
   */
  RelativeLayout container, proceedButton;
  /**
   * Current shimmer placeholder; showShimmer replaces it and removeShimmer detaches it.
   */
  View shimmerView;
  TextView membershipStatusText, membershipStatusDesc;
  /**
   * Serialized to JSON and passed to ApplyPromoCodeActivity when the header's proceed button is
   * tapped.
   */
  List membershipPlans = new ArrayList<>();
  /**
   * Gates updateMembershipStatus; it is public and becomes true when the first HeaderViewHolder is
   * built.
   */
  public boolean headerShown;
  boolean headerInitialized = false;

  /**
   * Ten avatar backgrounds cycled by row position in bindAvatarColor.
   */
  String[] avatarColors = {"#FF9F9E", "#ABE896", "#A0B2F2", "#FDD46A", "#87C9F8", "#E8A4E5", "#8FD6C5", "#F9C373", "#F8B79C", "#B6A8F6"};
  
  App app;

  /**
   * The context's application object must be an App, or the cast below fails during construction.
   */
  public ExpenseAllUserAdapter(Context context, Typeface titleTypeface, Typeface bodyTypeface, androidx.appcompat.app.AppCompatActivity activity)
  {
    this.context = context;
    this.titleTypeface = titleTypeface;
    this.selectedUserId = selectedUserId;
    this.activity = activity;
    this.bodyTypeface = bodyTypeface;
    utils = new Utils();
    nameHelper = new NameFormatter();
    app = ((App) this.context.getApplicationContext());
    packageName = this.context.getPackageName();
  }
  
  /**
   * indexOfChild returns -1 when shimmerView is not a child of container (including when it is
   * still null), so this only detaches a placeholder that is actually attached.
   */
  private void removeShimmer() {
    if (container != null && container.indexOfChild(shimmerView) >= 0) {
      container.removeView(shimmerView);
    }
  }
  
  /**
   * Rebuilds the loading placeholder from scratch each call: any previous shimmer is detached
   * first so repeated calls do not stack. It then inflates the base shimmer layout into container
   * and puts a grey rounded copy of the premium status bar inside the shimmer root. container must
   * already be set by a HeaderViewHolder.
   */
  private void showShimmer(Context context) {
    if (shimmerView != null && container.indexOfChild(shimmerView) >= 0) {
      container.removeView(shimmerView);
    }
    
    LayoutInflater inflater = LayoutInflater.from(context);
    shimmerView = inflater.inflate(R.layout.base_shimmer_layout, container, false);
    container.addView(shimmerView);
    
    ShimmerFrameLayout shimmerRoot = shimmerView.findViewById(R.id.shimmer_root_layout);
    
    LinearLayout mainLayout = new LinearLayout(context);
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the margins are raw pixels, 44 on the left and
    // right.
    LinearLayout.LayoutParams mainParam = new LinearLayout.LayoutParams(- 1, - 2);
    mainParam.setMargins(44, 0, 44, 0);
    mainLayout.setLayoutParams(mainParam);
    mainLayout.setOrientation(LinearLayout.VERTICAL);
    
    View statusBar = inflater.inflate(R.layout.buy_premium_status_bar, container, false);
    final RelativeLayout mainLay = RelativeLayout.class.cast(statusBar.findViewById(R.id.mainlayout));
    utils.setRoundedBackground(context, mainLay, "#e6e6e6", "#e6e6e6", 8, 1);
    // Index 0 makes the status bar the first child of the vertical layout.
    mainLayout.addView(statusBar, 0);

    shimmerRoot.addView(mainLayout);
  }

  /**
   * Item type 1 maps to view type 0 (header); types 2 to 5 map to -2 (error, empty or loading);
   * any other type maps to 1 (user). A position past the end, or an entry that is not an
   * ExpenseItem, gives -99 (blank). For example, type 3 gives -2 and type 7 gives 1.
   */
  @Override
  public int getItemViewType(int position)
  {
    if(position>=items.size()||!(items.get(position) instanceof ExpenseItem)){ return -99; }
    if(((ExpenseItem)items.get(position)).getItemType()==1)
          return 0;
    else if((((ExpenseItem)items.get(position)).getItemType()==2)||
                    (((ExpenseItem)items.get(position)).getItemType()==3)||
                    (((ExpenseItem)items.get(position)).getItemType()==4)||
                    (((ExpenseItem)items.get(position)).getItemType()==5))
    return -2;
    else return 1;
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  /**
   * Friend row; a tap opens the chat with that friend.
   */
  public class UserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
  {
    TextView initials, lastActivity;
    TextView userName, amount, oweStatus;
    LinearLayout linearLayout;
    RelativeLayout innerLayout, mainLayout;
    ImageView contactImage;
    FrameLayout frameLayout;

    public UserViewHolder(View itemView)
    {
      super(itemView);
      itemView.setOnClickListener(this);
      userName = itemView.findViewById(R.id.username);
      linearLayout = itemView.findViewById(R.id.linear_layout);
      frameLayout = itemView.findViewById(R.id.frame_layout);
      innerLayout = itemView.findViewById(R.id.innerlayout);
      amount = itemView.findViewById(R.id.amount);
      oweStatus = itemView.findViewById(R.id.owe_status_tv);
      contactImage = itemView.findViewById(R.id.ivContactImage);
      initials = itemView.findViewById(R.id.initials);
      lastActivity = itemView.findViewById(R.id.last_act);
      mainLayout = itemView.findViewById(R.id.main_layout);


      userName.setTypeface(titleTypeface);
      amount.setTypeface(titleTypeface);
      // The light grey rounded background is set once per holder, not on each bind.
      utils.setRoundedBackground(context, linearLayout, "#f4f4f4", "#f4f4f4", 8, 1);
    }

    /**
     * Taps within 800 ms of the last accepted tap are dropped. For example, taps at 10,000, 10,500
     * and 10,900 ms: the first is accepted, the second is dropped, and the third is accepted.
     */
    @Override
    public void onClick(View v) {
      if ((SystemClock.elapsedRealtime() - lastClickTime) < 800) {
        return;
      }
      lastClickTime = SystemClock.elapsedRealtime();
      int position = getAdapterPosition();
      // NO_POSITION occurs while the holder is detached or its position is pending during a layout
      // change.
      if (position == RecyclerView.NO_POSITION) return;
      ExpenseItem feedItem = (ExpenseItem) items.get(position);

      // The chat screen receives only the friend's user id; overridePendingTransition(0, 0) turns
      // off the transition animation.
      Intent intent = new Intent(activity, ExpenseUserChatActivity.class);
      Bundle bundle = new Bundle();
      bundle.putString("other_user_id", feedItem.getUserId());
      intent.putExtras(bundle);
      activity.startActivity(intent);
      activity.overridePendingTransition(0, 0);
    }
  }

  class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    LinearLayout l1, l2;
    TextView text1, text2, pText;
    ImageView pImg;

    /**
     * Besides its own views, this constructor stores the membership and container views in adapter
     * fields. Each new header holder replaces those references for updateMembershipStatus and
     * showShimmer.
     */
    public HeaderViewHolder(final View itemView) {
      super(itemView);
      itemView.setOnClickListener(this);
      l1 = itemView.findViewById(R.id.l1);
      l2 = itemView.findViewById(R.id.l2);
      text1 = itemView.findViewById(R.id.text_1);
      text2 = itemView.findViewById(R.id.text_2);
      pText = itemView.findViewById(R.id.pers_text);
      pImg = itemView.findViewById(R.id.pers_img);
      persExpenseLayout = itemView.findViewById(R.id.pers_expense_layout);
      utils.setRoundedBackground(context, persExpenseLayout, "#e7e0ff", "#e7e0ff", 8, 1);
      pImg.setColorFilter(Color.parseColor("#a28dff"));
        membershipStatusText = itemView.findViewById(R.id.memship_status_text);
        membershipStatusDesc = itemView.findViewById(R.id.memship_status_desc);
        buyExtendContainer = itemView.findViewById(R.id.buyExtendTvCont);
        proceedText = itemView.findViewById(R.id.proceed_tv);
        proceedButton = itemView.findViewById(R.id.proceed_button);
        buyMembershipImage = itemView.findViewById(R.id.buyMemship_img);
        buyMembershipLayout = itemView.findViewById(R.id.buy_memship_layout);
        buyButtonLayout = itemView.findViewById(R.id.buy_button_layout);
        container = itemView.findViewById(R.id.container);

      text1.setTypeface(titleTypeface);
      text2.setTypeface(titleTypeface);
      pText.setTypeface(titleTypeface);
      l1.setOnClickListener(this);
      l2.setOnClickListener(this);
      persExpenseLayout.setOnClickListener(this);
      proceedButton.setOnClickListener(this);
        // Only the first header construction sets headerShown; later headers do not reset it, so
        // outside changes to the public flag remain.
        if(!headerInitialized) {
            headerInitialized = true;
            headerShown = true;
        }

        // Fills the membership section right away, using the fields assigned just above.
        updateMembershipStatus(context);
    }

    @Override
    public void onClick(View v) {
      // Uses a 1000 ms window against the same lastClickTime as the user rows.
      if(SystemClock.elapsedRealtime() - lastClickTime < 1000) { return; }
      lastClickTime = SystemClock.elapsedRealtime();
      getAdapterPosition();
      switch(v.getId()) {
        // Opens the add-friend screen with request code 1, using the same extras as the
        // empty-state Add Friend button in ErrorViewHolder.
        case R.id.l1:
          Intent intent = new Intent(context, AddFriendActivity.class);
          Bundle bundle = new Bundle();
          bundle.putBoolean("showConfirmSuccess", true);
          bundle.putBoolean("showAddedUsers", true);
          bundle.putInt("fromExpenseMain", 1);
          intent.putExtras(bundle);
          activity.startActivityForResult(intent, 1);
          activity.overridePendingTransition(0, 0);
          break;
        // A Toast is shown instead if the casts fail or showing the snackbar throws.
        case R.id.l2:
          try {
            ((BaseActivity) activity).showSnackbar(((ExpenseMainActivity) activity).coordinatorLayout, "Coming Soon!", 3, - 1);
          } catch(Exception e) {
            Toast.makeText(context, "Coming Soon!", Toast.LENGTH_SHORT).show();
          }
          break;
        case R.id.pers_expense_layout:
          intent = new Intent(context, PersonalExpenseMainActivity.class);
          activity.startActivity(intent);
          break;
          // Opens the promo screen for a result with request code 126. It passes promo type 170,
          // the calling screen name, and the plan list serialized by AnalyticsTracker.toJson.
          case R.id.proceed_button:
              intent = new Intent(context, ApplyPromoCodeActivity.class);
              bundle = new Bundle();
              bundle.putInt("promo_type", 170);
              bundle.putString("lastAct", "activity_expense_main");
              bundle.putString("memship_plans_list", new json.AnalyticsTracker().toJson(membershipPlans));
              intent.putExtras(bundle);
              activity.startActivityForResult(intent, 126);
            break;
      }
    }
  }

  /**
   * Row for item types 2 to 5. The Add Friend prompt, the error with Retry, and the loading
   * shimmer share one layout and are switched by bindError.
   */
  class ErrorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    ImageView errorImage;
    ShimmerFrameLayout shimmerContainer;
    RelativeLayout errorContent;
    LinearLayout errorLayout, errorRootLayout;
    TextView errorText, errorSubText;
    RelativeLayout proceedButton;
    TextView proceedTextView;

    public ErrorViewHolder(View itemView) {
      super(itemView);
      itemView.setOnClickListener(this);
      errorImage = itemView.findViewById(R.id.error_img);
      shimmerContainer = itemView.findViewById(R.id.shimmer_view_container);
      errorContent = itemView.findViewById(R.id.error_layout_2);
      errorText = itemView.findViewById(R.id.error_text);
      errorSubText = itemView.findViewById(R.id.error_text_2);
      errorLayout = itemView.findViewById(R.id.error_layout);
      errorRootLayout = itemView.findViewById(R.id.error_root_layout);
      proceedButton = itemView.findViewById(R.id.proceed_button);
      proceedTextView = itemView.findViewById(R.id.proceed_tv);

      errorText.setTypeface(titleTypeface);
      proceedButton.setOnClickListener(this);
      // Padding is cleared so the error card fills the row edge to edge.
      errorRootLayout.setPadding(0, 0, 0, 0);
    }

    /**
     * No debounce here; only the proceed button acts, and only when the host is an
     * ExpenseMainActivity.
     */
    @Override
    public void onClick(View v) {
      int position = getAdapterPosition();
      if (position == RecyclerView.NO_POSITION) return;
      ExpenseItem feedItem = (ExpenseItem) items.get(position);

      switch(v.getId()) {
        case R.id.proceed_button :
          if (! (activity instanceof ExpenseMainActivity)) { return; }
          // Type 2 is the no-friends state, so the button opens the add-friend screen with request
          // code 1.
          if(feedItem.getItemType()==2) {
            Intent intent = new Intent(context, AddFriendActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("showConfirmSuccess", true);
            bundle.putBoolean("showAddedUsers", true);
            bundle.putInt("fromExpenseMain", 1);
            intent.putExtras(bundle);
            activity.startActivityForResult(intent, 1);
            activity.overridePendingTransition(0, 0);
          }
          else if(feedItem.getItemType()==3||feedItem.getItemType()==5) {
              ((ExpenseMainActivity) activity).addHeader(4);
              // Retry path: addHeader is called with 4, the item type that bindError draws as a
              // shimmer. The activity's list is refilled from its expenses map and given back
              // through setItems, then row 1 is refreshed before the network fetch starts.
              if(((ExpenseMainActivity) activity).items!=null) {
                  ((ExpenseMainActivity) activity).items.clear();
                  ((ExpenseMainActivity) activity).items.addAll ( new ArrayList<> ( ( ( ExpenseMainActivity ) activity ).expenses.values ( ) ) );
              }
              ((ExpenseMainActivity) activity).adapter.setItems(((ExpenseMainActivity) activity).items);
              // Only position 1 is redrawn; other rows keep their previous views until the
              // activity notifies again.
              notifyItemChanged(1);
              // Fetch failures are only printed, so the list stays as it was set just above.
              try {
              ((ExpenseMainActivity) activity).fetchExpenses();
              } catch (CertificateException e) {
                  e.printStackTrace();
              } catch (NoSuchAlgorithmException e) {
                  e.printStackTrace();
              } catch (KeyStoreException e) {
                  e.printStackTrace();
              } catch (KeyManagementException e) {
                  e.printStackTrace();
              } catch (IOException e) {
                  e.printStackTrace();
              }
          }
          else if(feedItem.getItemType()==4);
          break;
      }
    }
  }

  /**
   * Placeholder row with an empty layout; its click handler does nothing, so the row takes taps
   * without any effect.
   */
  class BlankViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public BlankViewHolder(View itemView) {
      super(itemView);
      itemView.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) { }
  }

  /**
   * Picks the subtitle from the last activity type. With -1 it shows "No Payment Entries Created"
   * and hides the amount. With 0, an expense created by the friend shows "<first name> added a
   * record \"desc\"" and any other shows "You added an entry". With 1, clear status 1 shows
   * "<first name> Cleared Up the Entries"; otherwise paidBy equal to the friend shows "You paid
   * money" and anything else "You received money". Any other type gives empty text.
   */
  void bindLastActivity(ExpenseItem feedItem, ExpenseAllUserAdapter.UserViewHolder holder) {
    if(feedItem.getLastActivityType()==-1) {
      holder.lastActivity.setVisibility(View.VISIBLE);
      holder.lastActivity.setText("No Payment Entries Created");
      holder.amount.setVisibility ( View.GONE );
    }
    else {
      holder.amount.setVisibility ( View.VISIBLE );
      holder.lastActivity.setVisibility(View.VISIBLE);
      if(feedItem.getLastActivityType()==0) {
        // The first name comes from the text already on userName, so bindUser must set the name
        // before calling this.
        if(feedItem.getLastExpense().getCreatedBy().equals(feedItem.getUserId()))
          holder.lastActivity.setText( (nameHelper.firstWord(holder.userName.getText().toString()) + " added a record \""+feedItem.getDescription()+"\""));
        else
          holder.lastActivity.setText("You added an entry \""+feedItem.getDescription()+"\"");
      }
      else if(feedItem.getLastActivityType()==1) {
        if(feedItem.getClearStatus()==1) {
          holder.lastActivity.setText(nameHelper.firstWord(nameHelper.resolveDisplayName(app, feedItem.getUserId()))+ " Cleared Up the Entries");
        }
        else {
          if(feedItem.getPaidBy().equals(feedItem.getUserId()))
            holder.lastActivity.setText("You paid money");
          else {
            holder.lastActivity.setText("You received money");

          }
        }
      }
      else {
        holder.lastActivity.setVisibility(View.VISIBLE);
        holder.lastActivity.setText("");
      }
    }
  }

  /**
   * items and data both point to the caller's list, so later changes to that list show up here. No
   * notify method is called, so the caller must notify the adapter itself.
   */
  public void setItems(ArrayList data) {
    this.data = data;
    this.items = data;

  }
  /**
   * Acts only while headerShown is true. With purchase state 1 it removes the shimmer, shows the
   * personal-expense and buy sections, and chooses their content by membership status. Status -1
   * shows a trial-ended or expired banner; status 1 hides the banner when a current purchase has
   * products and otherwise shows the trial banner. Any other purchase state shows the shimmer. The
   * status -1 and 1 branches assume the activity is an ExpenseMainActivity.
   */
  public void updateMembershipStatus(Context context) {
    int membershipStatus = utils.getMembershipStatus(app);
    if(app.getPurchaseState() == 1 && headerShown) {
      removeShimmer();
      persExpenseLayout.setVisibility ( View.VISIBLE );
      buyMembershipLayout.setVisibility(View.VISIBLE);
      // Product ids are joined with commas; only whether the result is empty matters below, and it
      // is empty when there is no current purchase.
      String planName = app.getCurrentPurchase()!=null ? String.join(",", app.getCurrentPurchase().getPurchase().getProducts()) : "";
      
      if(membershipStatus == -1) {
        buyMembershipLayout.setVisibility(View.VISIBLE);
        buyExtendContainer.setVisibility(View.VISIBLE);
        utils.setRoundedBackground(context, buyMembershipLayout, "#FFE4E4", "#FFE4E4", 8, 1);
        buyMembershipImage.setImageResource(R.drawable.memship_expired);
        utils.setRoundedBackground(context, proceedButton, "#FFFFFF", "#FFFFFF", 8, 1);
        String formattedDate = utils.getValidTillDate(app.prefs);
        // No billing tokens means the trial ended, so the banner reads as trial-ended with
        // "Purchase". Otherwise it reads "Expired on <date>. ..." with "Renew".
        if(((ExpenseMainActivity) activity).googleBillingTokens.isEmpty()) {
          membershipStatusText.setText(context.getResources().getString(R.string.memship_status_trialend));
          if(app != null) {
            membershipStatusDesc.setText(context.getResources().getString(R.string.memship_status_desc_trialend));
            proceedText.setText("Purchase");
          }
        }
        else {
          membershipStatusText.setText(context.getResources().getString(R.string.memship_status_expired));
          if(app != null) {
            membershipStatusDesc.setText("Expired on " + formattedDate + ". " + context.getResources().getString(R.string.memship_status_desc_expired));
            proceedText.setText("Renew");
          }
        }
      }
      else if(membershipStatus == 1) {
        String test = ((ExpenseMainActivity) activity).googleBillingTokens.size() + "";
          // A non-empty plan name means an active paid plan, so the buy banner is hidden entirely.
          if(!planName.isEmpty()) {
            buyMembershipLayout.setVisibility(View.GONE);
          }
          else {
            buyMembershipLayout.setVisibility(View.VISIBLE);
            membershipStatusText.setText(context.getResources().getString(R.string.memship_status_trialrun));
            buyExtendContainer.setVisibility(View.VISIBLE);
            utils.setRoundedBackground(context, buyMembershipLayout, "#FFDCCD", "#FFDCCD", 8, 1);
            utils.setRoundedBackground(context, proceedButton, "#FFFFFF", "#FFFFFF", 8, 1);
            proceedText.setText("Purchase");
            buyMembershipImage.setImageResource(R.drawable.free_trial);
            String formattedDate = utils.getValidTillDate(app.prefs);
            // The trial description ends with the valid-till date from prefs, separated by one
            // space.
            membershipStatusDesc.setText(context.getResources().getString(R.string.memship_status_desc_trialrun) + " " + formattedDate);
          }
      }
      // The title typeface is set after the status -1 and 1 branches, so it also applies when
      // membership status matches neither.
      membershipStatusText.setTypeface(titleTypeface);
    }
    else if(headerShown){
      // Any purchase state other than 1 rebuilds the shimmer placeholder in the header container
      // on each call.
      showShimmer(context);
      app.getPurchaseState();
    }
  }

  /**
   * The color index is position modulo 10. For example, position 13 gives index 3, "#FDD46A",
   * applied as fill and stroke with radius 100.
   */
  public void bindAvatarColor(int position, UserViewHolder holder) {

    int colorIndex = position % 10;
    
    
    utils.setRoundedBackground(context, holder.contactImage, avatarColors[colorIndex], avatarColors[colorIndex], 100, 1);
  }
  /**
   * Shows only the part of the name before the first space. For example, "first second" shows
   * "first". When no display name resolves, the same rule is applied to the raw user id.
   */
  public void bindUser(UserViewHolder holder, int position) {
    ExpenseItem feedItem = (ExpenseItem) items.get(position);

    String resolvedName = nameHelper.resolveDisplayName(app, feedItem.getUserId());
    
    if (resolvedName!=null&&!resolvedName.isEmpty()) {
      int spaceIndex = resolvedName.indexOf(' ');
      if (spaceIndex!=-1) {
        String part = resolvedName.substring(0, spaceIndex);
        holder.userName.setText(part);
      } else {
        holder.userName.setText(resolvedName);
      }
    } else {
      int spaceIndex = feedItem.getUserId().indexOf(' ');
      if (spaceIndex!=-1) {
        String part = feedItem.getUserId().substring(0, spaceIndex);
        holder.userName.setText(part);
      } else {
        holder.userName.setText(feedItem.getUserId());
      }
    }
    // A non-blank amount shows both the owe label and the spannable amount text; the owe-status
    // branch below may still overwrite these.
    if(feedItem.getAmount()!=null&&!utils.isBlank(feedItem.getAmount())) {
      holder.oweStatus.setVisibility(View.VISIBLE);
      holder.amount.setVisibility(View.VISIBLE);
      holder.amount.setText(feedItem.getAmountText(), TextView.BufferType.SPANNABLE);
    }
    else {
      // With no amount, the owe label is hidden only when there is no payment activity (type -1),
      // and the amount view is hidden only when the amount is null.
      if (feedItem.getLastActivityType() == - 1)
        holder.oweStatus.setVisibility(View.GONE);
      else
        holder.oweStatus.setVisibility(View.VISIBLE);

      if (feedItem.getAmount() == null)
        holder.amount.setVisibility(View.GONE);
      else
        holder.amount.setVisibility(View.VISIBLE);
    }
    // Owe status 0 is the settled case. An invited cache entry blanks both texts. Clear status 1
    // shows a green "All Clear" pill with white text. Otherwise the amount text is shown plainly.
    if(feedItem.getOweStatus()==0){
      // The cache lookup is keyed by the friend's user id; the invited check runs only when the
      // key is present.
      if(app.cache.containsKey(feedItem.getUserId())&&((CacheEntry) app.cache.get(feedItem.getUserId())).getInvited()==1) {
        holder.oweStatus.setVisibility(View.VISIBLE);
        holder.oweStatus.setText("");
        holder.oweStatus.setTextColor(context.getResources().getColor(R.color.colorPrimaryText));
        utils.setRoundedBackground(context, holder.oweStatus, "#00000000", "#00000000", 20, 2);
        holder.amount.setTextColor(context.getResources().getColor(R.color.colorPrimaryText));
        holder.amount.setText("");
      }
      else if(feedItem.getClearStatus()==1) {
        holder.oweStatus.setText("   All Clear   ");
        holder.oweStatus.setTextColor(context.getResources().getColor(R.color.white));
        utils.setRoundedBackground(context, holder.oweStatus, "#ff36d648", "#ff36d648", 20, 2);
        holder.amount.setTextColor(context.getResources().getColor(R.color.white));
        holder.amount.setText("");
      }
      else {
        holder.oweStatus.setVisibility(View.VISIBLE);
        holder.oweStatus.setText("");
        holder.oweStatus.setTextColor(context.getResources().getColor(R.color.colorPrimaryText));
        utils.setRoundedBackground(context, holder.oweStatus, "#00000000", "#00000000", 20, 2);
        holder.amount.setTextColor(context.getResources().getColor(R.color.colorPrimaryText));
        holder.amount.setText(feedItem.getAmountText(), TextView.BufferType.SPANNABLE);
      }
    }
    else if(feedItem.getOweStatus()==-1){
      holder.oweStatus.setText("- To pay");
      holder.oweStatus.setTextColor(context.getResources().getColor(R.color.colorPrimaryText));
      holder.amount.setTextColor(context.getResources().getColor(R.color.colorPrimaryText));
      utils.setRoundedBackground(context, holder.oweStatus, "#00000000", "#00000000", 20, 2);
    }
    else if(feedItem.getOweStatus()==1){
      holder.oweStatus.setText("- To take");
      holder.oweStatus.setTextColor(context.getResources().getColor(R.color.colorPrimaryText));
      holder.amount.setTextColor(context.getResources().getColor(R.color.colorPrimaryText));
      utils.setRoundedBackground(context, holder.oweStatus, "#00000000", "#00000000", 20, 2);
    }
    else if(feedItem.getOweStatus()==2){
      holder.oweStatus.setVisibility(View.VISIBLE);
      holder.oweStatus.setText("");
      holder.oweStatus.setTextColor(context.getResources().getColor(R.color.colorPrimaryText));
      utils.setRoundedBackground(context, holder.oweStatus, "#00000000", "#00000000", 20, 2);
    }
    // The initial is the first character of the name just displayed, so it follows the same
    // resolved-name-or-id fallback.
    if(holder.userName.getText()!=null && holder.userName.getText().length()>0) {
      Character ch1 = holder.userName.getText()
              .toString().charAt(0);
      holder.initials.setVisibility(View.VISIBLE);
      holder.initials.setText(ch1 + "");
    }
    else {
      holder.initials.setVisibility(View.GONE);
    }

    // Color is applied before the subtitle; bindLastActivity needs the userName text set earlier
    // in this method.
    bindAvatarColor(position, holder);
    bindLastActivity(feedItem, holder);
  }

  /**
   * Header content is filled in the holder's constructor and in updateMembershipStatus, so binding
   * adds nothing.
   */
  public void bindHeader(HeaderViewHolder holder, int position) {
  }

  /**
   * Type 2 shows the Add Friend prompt on grey. Type 3 shows the generic error and type 5 the
   * no-internet message, both with Retry on a pink card and accent-colored title. Type 4 shows
   * only the loading shimmer.
   */
  public void bindError(ErrorViewHolder holder, int position) {
    ExpenseItem feedItem = (ExpenseItem) items.get(position);
    if(feedItem.getItemType()==2) {
      holder.shimmerContainer.setVisibility(View.GONE);
      holder.errorContent.setVisibility(View.VISIBLE);
      holder.errorText.setText("Track Expense with Friends");
      holder.errorSubText.setText("Please add your friends to track Expense.");
      holder.proceedTextView.setText("Add Friend");
      holder.errorText.setTextColor(context.getResources().getColor(R.color.title_text_color));
      utils.setRoundedBackground(context, holder.errorLayout, "#f4f4f4", "#f4f4f4", 12, 1);
    }
    else if(feedItem.getItemType() == 3 || feedItem.getItemType() == 5) {
      holder.shimmerContainer.setVisibility(View.GONE);
      holder.errorContent.setVisibility(View.VISIBLE);
      if(feedItem.getItemType() == 5) {
        holder.errorText.setText(context.getResources().getString(R.string.no_internet));
        holder.errorSubText.setText(context.getResources().getString(R.string.E005));
      }
      else {
        holder.errorText.setText(context.getResources().getString(R.string.errorHeading));
        holder.errorSubText.setText(context.getResources().getString(R.string.errorSubHeading));
      }
      holder.proceedTextView.setText("Retry");
      utils.setRoundedBackground(context, holder.errorLayout, "#ffebeb", "#ffebeb", 12, 1);
      holder.errorText.setTextColor(context.getResources().getColor(R.color.colorAccent));
    }
    else if(feedItem.getItemType() == 4) {
      holder.shimmerContainer.setVisibility(View.VISIBLE);
      holder.errorContent.setVisibility(View.GONE);
    }
  }

  public void onPlaceholderBind() {
  }

  /**
   * Dispatches on the holder's own view type; blank and unknown types have nothing to bind.
   */
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    String.valueOf("ExpenseAllUser OnBindViewHolder position:"+position+"::ViewType:"+holder.getItemViewType());
    switch (holder.getItemViewType()){
      case 0:
        bindHeader((HeaderViewHolder)holder,position);
        break;
      case 1:
        bindUser((UserViewHolder)holder,position);
        break;
      case -99:
        BlankViewHolder blankHolder = (BlankViewHolder) holder;
        onPlaceholderBind();
        break;
      case -2: bindError((ErrorViewHolder)holder,position);
        break;
      default: onPlaceholderBind();
        break;
    }
  }

  /**
   * Partial update path: when the first payload is an ArrayList whose first element is a Boolean,
   * a user row's frameLayout is shown or hidden without a full rebind. For example,
   * notifyItemChanged(pos, a list holding true) shows it. An empty payload list falls through to
   * the full bind.
   */
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
    if (!payloads.isEmpty()) {
      if (holder instanceof ExpenseAllUserAdapter.UserViewHolder) {
        if(payloads.get(0) instanceof ArrayList) {
          boolean showTimer = (boolean) ((ArrayList) payloads.get(0)).get(0);
          ExpenseAllUserAdapter.UserViewHolder innerHolder1 = (ExpenseAllUserAdapter.UserViewHolder) holder;
          if (showTimer) {
            innerHolder1.frameLayout.setVisibility(View.VISIBLE);
          } else {
            innerHolder1.frameLayout.setVisibility(View.GONE);
          }
        }
      }
    } else {
      super.onBindViewHolder(holder, position, payloads);
    }
  }
  /**
   * Each view type that getItemViewType can return (0, 1, -2, -99) has a case here; any other
   * value would leave the holder null.
   */
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View v;
    RecyclerView.ViewHolder viewHolder = null;
    switch (viewType) {
      case 0:
        v = inflater.inflate(R.layout.add_expense_header_item, parent, false);
        viewHolder = new ExpenseAllUserAdapter.HeaderViewHolder(v);
        break;
      case 1:
        v = inflater.inflate(R.layout.expense_user_item, parent, false);
        viewHolder = new UserViewHolder(v);
        break;
      case -99:
        v = inflater.inflate(R.layout.blank_layout, parent, false);
        viewHolder = new BlankViewHolder(v);
        break;
      case -2:
        v = inflater.inflate(R.layout.no_user_item, parent, false);
        viewHolder = new ExpenseAllUserAdapter.ErrorViewHolder(v);
        break;
      default:
        break;
    }

    return viewHolder;
  }

}
