/*
 * Feeds a RecyclerView with one server tab, either the VIP list or the free list, built from
 * VpnAgent's grouped recommended nodes. After refresh, position 0 holds a synthetic header entry
 * and the real nodes follow from position 1. Each entry's type field picks its row layout. refresh
 * rebuilds the list, resolves the selection from preferences and VpnConfig.currentNode, and swaps
 * the selected node into position 1. The binding code highlights that row and the click handler
 * treats it as the current server. Row clicks update VpnConfig.currentNode and the stored
 * preferences, then report back through OnNodeActionListener.
 */
package com.velvovia.vpn.serverlist;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnUtils;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.apps.VpnConfig;
import com.velvovia.vpn.util.AppUtils;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NodeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Index 0 is the header entry added by refresh, followed by real nodes and any type-6
     * placeholders; each entry's type is also its view type.
     */
    private List<VpnNode> nodes = new ArrayList<>();
    /**
     * Comes from VpnConfig.currentNode or the recommended node, or is null when checked_country
     * holds nothing; rows are matched against it by area and VIP flag, not by identity.
     */
    private VpnNode selectedNode;
    /**
     * Decides which grouped list buildNodeList keeps and which VIP flag the header entry gets.
     */
    private boolean vipMode;
    private OnNodeActionListener listener;
    /**
     * Indexed by signal level: 0 is the full-server icon and 1 to 4 are the signal bars, so only
     * levels 0 to 4 may index it.
     */
    private Drawable[] drawables;
    private Context context;
    /**
     * Set only by recordClickTime; clicks within 3000 ms of it are ignored.
     */
    private long lastClickTime = 0;

    public NodeListAdapter(Context context, boolean vipMode, OnNodeActionListener onNodeActionListener) {
        super();
        this.vipMode = vipMode;
        this.context = context;
        this.listener = onNodeActionListener;
        drawables = new Drawable[5];
        drawables[0] = context.getResources().getDrawable(R.drawable.ic_server_full);
        drawables[1] = context.getResources().getDrawable(R.drawable.server_signal_1);
        drawables[2] = context.getResources().getDrawable(R.drawable.server_signal_2);
        drawables[3] = context.getResources().getDrawable(R.drawable.server_signal_3);
        drawables[4] = context.getResources().getDrawable(R.drawable.server_signal_4);
        inflater = LayoutInflater.from(context);
        // Seeds the selection, but refresh replaces it through updateSelectedNode.
        selectedNode = VpnConfig.currentNode;
        refresh();
        moveSelectedToTop();
    }

    private final LayoutInflater inflater;

    /**
     * Rebuilds the list and prepends a header entry with score 3001 and signal 4. In the VIP tab,
     * for a VIP user whose nodes all report signal 0, the nodes are dropped and the header becomes
     * type 5, which onCreateViewHolder maps to the refresh row; otherwise it is a type-1 server
     * row. The selection is then re-resolved and moved to position 1 before the full redraw.
     */
    public void refresh() {
        List<VpnNode> refreshedList = buildNodeList();
        VpnNode node = new VpnNode();
        node.setScore(3001);
        node.setSignal(4);
        node.setVip(vipMode);
        if (vipMode && VpnData.isVipUser() && allSignalsZero(refreshedList)) {
            refreshedList.clear();
            node.type = 5;
            refreshedList.add(0, node);
        } else {
            node.type = 1;
            refreshedList.add(0, node);
        }

        nodes = refreshedList;
        updateSelectedNode();
        moveSelectedToTop();
        notifyDataSetChanged();
    }

    /**
     * Returns true only for a non-empty list in which every entry, placeholders included, has
     * signal 0; a null or empty list gives false, so it never triggers the refresh header.
     */
    private boolean allSignalsZero(List<VpnNode> refreshedList) {
        if (refreshedList == null || refreshedList.size() == 0) return false;

        int zeroCount = 0;
        for (int i = 0; i < refreshedList.size(); i++) {
            if (refreshedList.get(i).getSignal() == 0) {
                zeroCount++;
            }
        }

        return zeroCount == refreshedList.size();
    }

    /**
     * An empty or missing checked_country means no server was ever picked, so nothing is
     * highlighted; otherwise the live current node wins over the recommended one.
     */
    private void updateSelectedNode() {
        String checkedFlag = AppContext.getAppPrefs().getString("checked_country", null);
        if (TextUtils.isEmpty(checkedFlag)) {
            selectedNode = null;
        } else {
            if (VpnConfig.currentNode != null) {
                selectedNode = VpnConfig.currentNode;
            } else {
                selectedNode = AppUtils.getRecommendedNode();
            }
        }
    }

    /**
     * Returns the removed node, or null when the position is at or past the end; only that one row
     * is animated out.
     */
    public VpnNode removeNode(int position) {
        if (nodes == null || position >= nodes.size()) return null;

        VpnNode node = nodes.get(position);
        nodes.remove(position);
        notifyItemRemoved(position);
        return node;
    }

    /**
     * Inserts the node just before the first type-1 entry after the header, so it lands ahead of
     * the existing server rows; a null node is ignored, and when no such entry exists the node is
     * not added.
     */
    public void insertNode(VpnNode node) {
        if (node == null) return;

        for (int i = 1; i < nodes.size(); i++) {
            if (nodes.get(i).type == 1) {
                nodes.add(i, node);
                notifyItemChanged(i);
                notifyItemInserted(i);
                break;
            }
        }
    }

    /**
     * Scans from index 1 for entries that match the selection by area and VIP flag, swaps them to
     * index 1 and stores the selectedNode object itself there. Example: [header, A, B, C] with
     * only C matching becomes [header, selected, B, A]. It returns at once when the match is
     * already at index 1, and the header at index 0 is never moved.
     */
    private void moveSelectedToTop() {
        if (nodes.size() < 1 || selectedNode == null) return;

        VpnNode node;
        for (int i = 1; i < nodes.size(); i++) {
            node = nodes.get(i);
            if (selectedNode.isSameArea(node)
                    && selectedNode.isVip() == node.isVip()) {
                if (i == 1) {
                    return;
                } else {
                    nodes.set(i, nodes.get(1));
                    nodes.set(1, selectedNode);
                }
            }
        }
    }

    /**
     * View types 6, 2, 1, 3 and 4 get their own layouts; any other type, including the type-5
     * header set by refresh, gets the refresh-button row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == 6
                ? new EmptyHolder(inflater.inflate(R.layout.item_server_empty, parent, false))
                : viewType == 2
                ? new PaddingHolder(inflater.inflate(R.layout.padding, parent, false))
                : viewType == 1
                ? new ServerHolder(inflater.inflate(R.layout.activity_network_listitem, parent, false))
                : viewType == 3
                ? new LoadingHolder(inflater.inflate(R.layout.layout_load_server_list, parent, false))
                : viewType == 4
                ? new FooterHolder(inflater.inflate(R.layout.server_item_footer, parent, false))
                : new RefreshHolder(inflater.inflate(R.layout.layout_refresh_server_list, parent, false));
    }

    /**
     * Starts the 3-second window during which the row click handler ignores server clicks.
     */
    public void recordClickTime() {
        this.lastClickTime = System.currentTimeMillis();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Refresh rows only forward the button tap; holder types other than refresh and server
        // rows need no binding.
        if (holder instanceof RefreshHolder) {
            ((RefreshHolder) holder).refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onRefreshClick();
                    }
                }
            });
        } else if (holder instanceof ServerHolder) {
            final VpnNode node = nodes.get(position);

            String countryName;
            // A node with no flag is labelled as the fastest-server choice instead of a country.
            if (TextUtils.isEmpty(node.getFlag())) {
                countryName = context.getString(R.string.text_select_fastest_server);
            } else {
                countryName = VpnUtils.getCountryName(node.getFlag());
            }
            // VIP names get a "VIP " prefix, and highlightVip colors its first three characters.
            if (node.isVip()) {
                ((ServerHolder) holder).titleView.setText(highlightVip("VIP " + countryName));
            } else {
                ((ServerHolder) holder).titleView.setText(countryName);
            }

            //设置flag信息
            try {
                // Lower-casing with Locale.US keeps the asset path stable under locales with
                // special casing rules; an empty flag falls back to flags/default_flag.png.
                String flag = TextUtils.isEmpty(node.getFlag()) ? "default_flag" : node.getFlag().toLowerCase(Locale.US);
                String assetName = String.format(Locale.US, "flags/%s.png", flag);
                BitmapDrawable drawable = AppUtils.loadAssetDrawable(context, assetName);
                ((ServerHolder) holder).flagView.setImageDrawable(drawable);
            } catch (Throwable t) {
                // If the asset fails to load, the flag view keeps its previous image and the bind
                // goes on.
                t.printStackTrace();
            }

            // Levels 1 to 4 show matching bars and a colored speed label. Any other level shows
            // the full icon and hides the label with INVISIBLE, which keeps its space in the row.
            if (node.getSignal() > 0 && node.getSignal() <= 4) {
                ((ServerHolder) holder).signalView.setImageDrawable(drawables[node.getSignal()]);
                ((ServerHolder) holder).speedView.setVisibility(View.VISIBLE);
                showSpeed(holder, node);
            } else {
                ((ServerHolder) holder).signalView.setImageDrawable(drawables[0]);
                ((ServerHolder) holder).speedView.setVisibility(View.INVISIBLE);
            }

            // VIP rows then override the icon: the full icon when a VIP user sees no signal, and
            // the turbo icon in every other case, including for non-VIP users.
            if (node.isVip()) {
                if (node.getSignal() <= 0 && VpnData.isVipUser()) {
                    ((ServerHolder) holder).signalView.setImageResource(R.drawable.ic_server_full);
                } else {
                    ((ServerHolder) holder).signalView.setImageResource(R.drawable.server_signal_turbo);
                }
            } else {
                // Free rows keep the icon chosen above: the bars for 1–4, else "full".
                int level = node.getSignal() > 0 && node.getSignal() <= 4 ? node.getSignal() : 0;
                ((ServerHolder) holder).signalView.setImageDrawable(drawables[level]);
            }

            // Once servers are ready, position 1 (where moveSelectedToTop puts the selection) is
            // highlighted if its VIP flag matches. Before that, any row in the selected area is
            // highlighted. With no selection, rows without a flag are highlighted, and all other
            // rows use the selectable background.
            if (VpnConfig.serversReady && position == 1 && selectedNode != null && selectedNode.isVip() == node.isVip()) {
                holder.itemView.setBackgroundResource(co.mellevel.lib.vip.R.color.color_gray_light);
            } else if (!VpnConfig.serversReady && selectedNode != null && selectedNode.isSameArea(node)) {
                holder.itemView.setBackgroundResource(co.mellevel.lib.vip.R.color.color_gray_light);
            } else if (selectedNode == null && TextUtils.isEmpty(node.getFlag())) {
                holder.itemView.setBackgroundResource(co.mellevel.lib.vip.R.color.color_gray_light);
            } else {
                holder.itemView.setBackgroundResource(R.drawable.selector_network_item_background);
            }

            // The literal text "null" is treated like a missing area and hides the label.
            if (TextUtils.isEmpty(node.getArea()) || "null".equals(node.getArea())) {
                ((ServerHolder) holder).areaView.setVisibility(View.GONE);
            } else {
                ((ServerHolder) holder).areaView.setVisibility(View.VISIBLE);
                ((ServerHolder) holder).areaView.setText(node.getArea());
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time because rows can shift after binding; a
                    // position past the item count ends the click.
                    if (getItemCount() < holder.getAdapterPosition()) return;

                    // While connected, tapping the row already marked as current does nothing:
                    // position 1 once servers are ready, or a row in the selected area with the
                    // same VIP flag before that.
                    if (VpnAgent.getInstance().isConnected() && VpnConfig.serversReady && holder.getAdapterPosition() == 1) {
                        return;
                    }

                    if (VpnAgent.getInstance().isConnected()
                            && selectedNode != null
                            && !VpnConfig.serversReady
                            && selectedNode.isSameArea(node)
                            && selectedNode.isVip() == node.isVip()) {
                        return;
                    }

                    // A VIP node tapped by a non-VIP user is reported with true and never becomes
                    // the selection. A zero-signal node shows a toast asking for a refresh and is
                    // not selected either.
                    if (node.isVip() && !VpnData.isVipUser()) {
                        if (System.currentTimeMillis() - lastClickTime < 3000) return;
                        if (listener != null) {
                            listener.onNodeClick(holder.getAdapterPosition(), true);
                        }
                        return;
                    } else if (node.getSignal() == 0) {
                        Toast.makeText(context, R.string.network_notify_refresh, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // This handler never updates lastClickTime, so the 3-second window always runs
                    // from the last recordClickTime call.
                    if (System.currentTimeMillis() - lastClickTime < 3000) return;
                    Map<String, String> map = new HashMap<>();
                    // Stats send "auto" for country and area once servers are ready. hasTested
                    // tells whether the per-IP speed history contains this node, and a corrupt
                    // history only drops the hasTested key.
                    map.put("server_country", VpnConfig.serversReady ? "auto" : node.getCountry());
                    map.put("server_area", VpnConfig.serversReady ? "auto" : node.getArea());
                    map.put("action", node.isVip() ? "click_vip_server" : "click_free_server");
                    try {
                        String json = AppContext.getAppPrefs().getString("node_speed_history", "{}");
                        JSONObject object = new JSONObject(json);
                        map.put("hasTested", object.has(node.getIp()) ? "true" : "false");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    StatAgent.onEvent(context.getApplicationContext(), "stat_3_4_0_click_server", map);

                    // The selection is written to VpnConfig, to this adapter and to preferences
                    // before the listener runs, so the listener sees the new node;
                    // updateSelectedNode reads checked_country on the next refresh.
                    VpnConfig.currentNode = selectedNode = node;
                    SharedPreferences.Editor editor = AppContext.getAppPrefs().edit();
                    editor.putString("checked_country", node.getFlag());
                    editor.putBoolean("checked_vip", node.isVip());
                    editor.apply();
                    if (listener != null) {
                        listener.onNodeClick(holder.getAdapterPosition(), false);
                    }
                }
            });
        }
    }

    /**
     * Called only for signal levels 1 to 4: levels 1 and 2 get fixed colors, and levels 3 and 4
     * get the btn_green_normal resource.
     */
    private void showSpeed(RecyclerView.ViewHolder holder, VpnNode node) {
        int color;
        if (node.getSignal() == 1) {
            color = Color.parseColor("#ED5565");
        } else if (node.getSignal() == 2) {
            color = Color.parseColor("#FFE033");
        } else {
            color = context.getResources().getColor(R.color.btn_green_normal);
        }
        ((ServerHolder) holder).speedView.setTextColor(color);

        try {
            JSONObject object = new JSONObject(AppContext.getAppPrefs().getString("node_speed_history", "{}"));
            // Per-IP speed history takes priority. Otherwise the country value under "vip" or
            // "free" is used, and optString gives "" when that country is absent; with no such
            // group the label is cleared.
            if (object.has(node.getIp())) {
                String nodeSpeed = object.optString(node.getIp());
                ((ServerHolder) holder).speedView.setText(nodeSpeed);
            } else {
                object = new JSONObject(AppContext.getAppPrefs().getString("country_speed_history", "{}"));
                JSONObject countryObj = object.optJSONObject(node.isVip() ? "vip" : "free");
                if (countryObj != null) {
                    String countrySpeed = countryObj.optString(node.getCountry());
                    ((ServerHolder) holder).speedView.setText(countrySpeed);
                } else {
                    ((ServerHolder) holder).speedView.setText("");
                }
            }
        } catch (JSONException e) {
            // Malformed stored JSON leaves the label's previous text in place.
            e.getMessage();
        }
    }

    /**
     * Colors characters 0 to 3, which covers the "VIP" prefix that callers add, so the string must
     * be at least three characters long.
     */
    private SpannableString highlightVip(String oldString) {
        SpannableString spanString = new SpannableString(oldString);
        spanString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_vip_yellow)),
                0, 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spanString;
    }

    @Override
    public int getItemViewType(int position) {
        // The node's type is its view type: 1 for a server row, 5 for the refresh header and 6 for
        // an empty placeholder, as set in refresh and buildNodeList.
        return nodes.get(position).type;
    }

    @Override
    public int getItemCount() {
        return nodes == null ? 0 : nodes.size();
    }

    public VpnNode getNode(int position) {
        // Returns null for positions at or past the end instead of throwing.
        return (nodes == null || position >= nodes.size()) ? null : nodes.get(position);
    }

    /**
     * Keeps only this tab's grouped list and pads it with type-6 placeholders when it is shorter
     * than the other tab's list, so its length matches. Example: 3 VIP and 5 free nodes give the
     * VIP tab 3 nodes plus 2 placeholders, while the free tab gets none. Placeholders are always
     * flagged VIP.
     */
    public List<VpnNode> buildNodeList() {
        List<VpnNode> refreshedList = new ArrayList<>();
        List<VpnNode> vipList = VpnAgent.getInstance().getGroupedRecommendedVipNodes(true);
        List<VpnNode> freeList = VpnAgent.getInstance().getGroupedRecommendedFreeNodes(true);
        if (vipMode) {
            refreshedList.addAll(vipList);
        } else {
            refreshedList.addAll(freeList);
        }

        int differ = vipList.size() - freeList.size();
        boolean freeSizeGreater = false;
        if (differ < 0) {
            differ = -differ;
            freeSizeGreater = true;
        }
        VpnNode node;
        for (int i = 0; i < differ; i++) {
            node = new VpnNode();
            node.type = 6;//place holder
            if (freeSizeGreater == vipMode) {
                node.setVip(true);
                refreshedList.add(node);
            }
        }
        return refreshedList;
    }


    /**
     * Looks up the row's child views once per inflated row, so binding doesn't repeat the lookups.
     */
    private static class ServerHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private ImageView signalView;
        private TextView areaView;
        private ImageView flagView;
        private TextView speedView;

        ServerHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.textViewServer);
            signalView = (ImageView) itemView.findViewById(R.id.imageViewSignal);
            areaView = (TextView) itemView.findViewById(R.id.tv_area);
            flagView = (ImageView) itemView.findViewById(R.id.iv_flag);
            speedView = (TextView) itemView.findViewById(R.id.tv_speed);
        }

    }

    private static class RefreshHolder extends RecyclerView.ViewHolder {
        /**
         * onBindViewHolder forwards taps on this button to onRefreshClick.
         */
        private Button refreshButton;

        RefreshHolder(View itemView) {
            super(itemView);
            refreshButton = (Button) itemView.findViewById(R.id.refreshBtn);
        }
    }

    private static class FooterHolder extends RecyclerView.ViewHolder {
        FooterHolder(View itemView) {
            super(itemView);

        }
    }


    public static class LoadingHolder extends RecyclerView.ViewHolder {

        LoadingHolder(View itemView) {
            super(itemView);
        }

    }

    private static class PaddingHolder extends RecyclerView.ViewHolder {

        PaddingHolder(View itemView) {
            super(itemView);
        }

    }

    private static class EmptyHolder extends RecyclerView.ViewHolder {


        public EmptyHolder(View root) {
            super(root);
        }
    }

    /**
     * onNodeClick receives true only for a VIP node tapped by a non-VIP user, and false after a
     * node has been stored as the selection.
     */
    public interface OnNodeActionListener {
        void onNodeClick(int position, boolean vipMode);

        void onRefreshClick();
    }
}
