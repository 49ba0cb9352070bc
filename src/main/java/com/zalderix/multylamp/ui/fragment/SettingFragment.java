/*
 * Builds the settings screen and routes each row to an activity or a confirmation dialog.
 * onCreateView picks a firmware update controller by product and registers its receiver. It then
 * finds the views, binds the click handlers and hides rows by product and protocol. That order is
 * required, because bindListeners and updateVisibility dereference the fields that initView fills.
 * The firmware row's dialog asks the controller to check for updates. The reset row's dialog
 * clears preferences and restarts the app. The header shows the first User stored in the local
 * database.
 */
package com.zalderix.multylamp.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.helper.PrefsUtil;
import com.zalderix.multylamp.core.ConfigEntity.Product_Entity;
import com.zalderix.multylamp.core.ConfigEntity.Protocol;
import com.zalderix.multylamp.core.DatabaseHolder;
import com.zalderix.multylamp.core.PermissionUtils;
import com.zalderix.multylamp.entity.User;
import com.zalderix.multylamp.ui.activity.AboutActivity;
import com.zalderix.multylamp.ui.activity.CommonProblemsActivity;
import com.zalderix.multylamp.ui.activity.DeviceManageActivity;
import com.zalderix.multylamp.ui.activity.FeedbackActivity;
import com.zalderix.multylamp.ui.activity.HelpActivity;
import com.zalderix.multylamp.ui.activity.NightModeActivity;
import com.zalderix.multylamp.ui.activity.RemoteControllerSimpleActivity;
import com.zalderix.multylamp.ui.dialog.AppRestarter;
import com.zalderix.multylamp.ui.dialog.MessageDialog;
import com.zalderix.multylamp.ui.firmware.FirmwareUpdateController;
import com.zalderix.multylamp.ui.firmware.FirmwareUpdater;
import com.zalderix.multylamp.ui.firmware.OtaFirmwareUpdater;
import com.zalderix.multylamp.ui.user.MyHomeActivity;
import com.zalderix.multylamp.ui.user.UserDetailActivity;
import com.zalderix.multylamp.ui.widget.SettingItemView;

import org.xutils.DbManager;
import org.xutils.ex.DbException;

/**
 * The Class SettingFragment.
 */
public class SettingFragment extends Fragment {
	/**
	 * 设备管理
	 */
	private SettingItemView deviceManageItem;
	/**
	 *更新硬件版本
	 */
	private SettingItemView updateHardwareItem;
	/**
	 *数据重置
	 */
	private SettingItemView dataResetItem;
	/**
	 *夜间模式
	 */
	private SettingItemView nightModeItem;
	/**
	 *帮助
	 */
	private SettingItemView helpItem;
	/**
	 *常见问题
	 */
	private SettingItemView commonProblemsItem;
	/**
	 *帮助反馈
	 */
	private SettingItemView feedbackItem;
	/**
	 *关于我们
	 */
	private SettingItemView aboutItem;
	/**
	 *我的家
	 */
	private SettingItemView myHomeItem;
	/**
	 *遥控器
	 */
	private SettingItemView remoteControllerItem;
	/**
	 * The head layout.
	 */
	private RelativeLayout headLayout;
	/**
	 * The admin text.
	 */
	private TextView adminText;
	/**
	 * The name text.
	 */
	private TextView nameText;
	/**
	 * The address text.
	 */
	private TextView addressText;

    /**
     * Replaced on each onCreateView. Its receiver is registered there and released in onDestroy,
     * and the firmware dialog's confirm calls checkForUpdates on whichever instance is current.
     */
    private FirmwareUpdateController settingPresenter;

	/**
	 * Only ever sets rows to GONE, so a row stays as the layout declares unless a rule below hides
	 * it. Example: a HomeCenter build over Bluetooth keeps the header and remote rows but hides
	 * the firmware, help and common-problems rows.
	 */
	private void updateVisibility() {
		if (AppConfig.product == Product_Entity.Multi
				|| AppConfig.product == Product_Entity.SingleLamp) {// Multi/Single
			myHomeItem.setVisibility(View.GONE);
			remoteControllerItem.setVisibility(View.GONE);
			headLayout.setVisibility(View.GONE);
		} else {
			// Every product other than Multi and SingleLamp fills the header from the stored user.
			DbManager dbManager = DatabaseHolder.getInstance().getDatabase(
					getActivity());
			try {
				// findFirst yields null when the table has no rows, and then the header keeps its
				// layout defaults.
				User user = dbManager.findFirst(User.class);
				if (user != null) {
					nameText.setText(user.getName());
					addressText.setText(user.getEmail());
					// A group id of zero keeps the admin label and the My Home row visible; any
					// other id hides both.
					if (user.getUser_group_id() != 0) {// 普通用户
						adminText.setVisibility(View.GONE);
						myHomeItem.setVisibility(View.GONE);
					}
				}
			} catch (DbException e) {
				// A database failure only leaves the header unfilled; the product and protocol
				// checks below still run.
				e.printStackTrace();
			}
		}

		// This hides the remote row for every product except HomeCenter, not only for Multi and
		// SingleLamp.
		if (AppConfig.product != Product_Entity.HomeCenter) {
			remoteControllerItem.setVisibility(View.GONE);
		}

		if (AppConfig.protocol == Protocol.Bluetooth) {
			updateHardwareItem.setVisibility(View.GONE);
			helpItem.setVisibility(View.GONE);
			commonProblemsItem.setVisibility(View.GONE);
		}
	}

	/**
	 * Must run after initView, since each call here dereferences a field that initView assigns.
	 */
	private void bindListeners() {
		deviceManageItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), DeviceManageActivity.class);
				startActivity(intent);
				// Hands the hosting activity to DeviceManageActivity through a static field,
				// assigned right after the start request.
				DeviceManageActivity.parentActivity = SettingFragment.this.getActivity();
			}
		});

		updateHardwareItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUpdateDialog();
			}
		});
		
		dataResetItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showResetDialog();
			}
		});
		nightModeItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), NightModeActivity.class);
				startActivity(intent);
			}
		});
		helpItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), HelpActivity.class);
				startActivity(intent);
			}
		});
		commonProblemsItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), CommonProblemsActivity.class);
				startActivity(intent);
			}
		});
		feedbackItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), FeedbackActivity.class);
				startActivity(intent);
			}
		});
		aboutItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AboutActivity.class);
				startActivity(intent);
			}
		});
		myHomeItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MyHomeActivity.class);
				startActivity(intent);
			}
		});
		remoteControllerItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						RemoteControllerSimpleActivity.class);
				startActivity(intent);
			}
		});
		headLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), UserDetailActivity.class);
				// Sends the user held in PermissionUtils.currentUser, not the row that
				// updateVisibility read from the database.
				intent.putExtra("user", PermissionUtils.currentUser);
				startActivity(intent);
			}
		});
	}

    /**
     * 更新硬件
     */
    private void showUpdateDialog() {
        // The dialog is shown first and then configured, so the setters below act on a dialog that
        // is already visible.
        MessageDialog dialog = new MessageDialog(getActivity());
        dialog.show();
        dialog.setMessage(getString(R.string.dataAlert1));
        dialog.setTitle(getString(R.string.HardwareUpdate));
        dialog.setIcon(R.drawable.ic_update);
        dialog.setType(2);
        dialog.setConfirmListener(new MessageDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
				// Confirming only starts the check; the controller chosen in onCreateView decides
				// how it is done.
				settingPresenter.checkForUpdates();
            }
        });
    }

	/**
	 * Asks before wiping local settings, because confirming cannot be undone.
	 */
	private void showResetDialog() {
		MessageDialog dialog = new MessageDialog(getActivity());
		dialog.show();
		dialog.setMessage(getString(R.string.dataAlert1)
				+ getString(R.string.dataAlert2));
		dialog.setTitle(getString(R.string.KindlyReminder));
		dialog.setIcon(R.drawable.ic_clear);
		dialog.setConfirmListener(new MessageDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				// Preferences are cleared before the restart, so the restarted app starts without
				// them; the application context is used for the clear.
				PrefsUtil.clear(getActivity().getApplicationContext());
				AppRestarter.restart(getActivity());
				// Finishing the hosting activity removes the old screen once the restart has been
				// requested.
				getActivity().finish();
			}
		});
	}

	/**
	 * Each cast assumes fragment_setting declares these ids with matching view types; a mismatch
	 * fails here with a ClassCastException.
	 */
	private void initView(View rootView) {
		deviceManageItem = (SettingItemView) rootView
				.findViewById(R.id.deviceManage);
		updateHardwareItem = (SettingItemView) rootView
				.findViewById(R.id.updateHardware);
		dataResetItem = (SettingItemView) rootView
				.findViewById(R.id.dataReset);
		nightModeItem = (SettingItemView) rootView
				.findViewById(R.id.nightMode);
		helpItem = (SettingItemView) rootView.findViewById(R.id.help1);
		commonProblemsItem = (SettingItemView) rootView
				.findViewById(R.id.commonProblems);
		feedbackItem = (SettingItemView) rootView.findViewById(R.id.feedback);
		aboutItem = (SettingItemView) rootView.findViewById(R.id.about);
		myHomeItem = (SettingItemView) rootView.findViewById(R.id.myHome);
		remoteControllerItem = (SettingItemView) rootView
				.findViewById(R.id.remoteController);
		headLayout = (RelativeLayout) rootView.findViewById(R.id.headLayout);
		adminText = (TextView) rootView.findViewById(R.id.admin);
		nameText = (TextView) rootView.findViewById(R.id.name);
		addressText = (TextView) rootView.findViewById(R.id.addressInfo);
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// Passing false lets the container attach the view itself after it is returned.
		View rootView = inflater.inflate(R.layout.fragment_setting, container, false);

        // FirmwareUpdater is the default, and AWS_IOT builds replace it with OtaFirmwareUpdater. Its
        // receiver is registered here and released in onDestroy, or here when the view is made
        // again.
        if (settingPresenter != null) settingPresenter.unregisterUpdateReceiver();
        settingPresenter = new FirmwareUpdater(getActivity());
        if (AppConfig.product == Product_Entity.AWS_IOT) {
            settingPresenter = new OtaFirmwareUpdater(getActivity());
        }
		// Registration happens once per created view, paired with the unregister call above or in
		// onDestroy.
		settingPresenter.registerUpdateReceiver();
		// These three calls must stay in this order, because listeners and visibility rules need
		// the fields that initView sets.
		initView(rootView);
		bindListeners();
		updateVisibility();
		return rootView;
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the receiver registered in onCreateView after the fragment is destroyed.
        settingPresenter.unregisterUpdateReceiver();
    }
}
