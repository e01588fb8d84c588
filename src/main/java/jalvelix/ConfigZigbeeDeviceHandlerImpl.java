/*
 * Runs Zigbee setup on a CoreService gateway: gateway and device availability checks, pairing
 * sessions, and syncing paired or USB dongle devices to the cloud. Each asynchronous step is an
 * ack callback registered with the gateway; the list check and the pairing task are kept in
 * fields, and a new one removes the old one from the gateway before replacing it. Pairing replies
 * reach PairingEventHandler, which reports to the listener and uses pairCallback to tell whether a
 * session is still open. Quick setup chains startPairZigbeeDevice, the paired-device callbacks and
 * syncDeviceToCloud, with a timeout callback competing for the single outcome. Each sync method
 * fills a DeviceEntity from the paired device and a product model, then hands it to
 * gateway.syncDevice and forwards that result.
 */
package jalvelix;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTAccessoryUsbDevice;
import rogo.iot.module.platform.entity.IoTElementInfo;
import rogo.iot.module.rogocore.basesdk.define.IoTProductId;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.CheckDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.CheckListDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.PairZigbeeDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.QuickSetupDeviceCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedZ2mDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedZigbeeDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.module.rogocore.sdk.handler.ConfigZigbeeDeviceHandler;
import rogo.iot.module.utils.ByteUtil;

public class ConfigZigbeeDeviceHandlerImpl implements ConfigZigbeeDeviceHandler {

	private final String TAG = "ConfigZigbeeHandlerImpl";
	/**
	 * The list check in progress; it is set to null when it reports or is cancelled.
	 */
	private CheckListTask listChecker;
	/**
	 * Listener for the current list check; onDevicesChecked reads it and clears it.
	 */
	private CheckListDeviceAvailableCallback listCallback;
	CoreService gateway;
	/**
	 * Listener of the open pairing session. It is cleared by stopPairZigbeeDevice and by
	 * PairingEventHandler when a session ends, and PairingEventHandler ignores events while it is
	 * null.
	 */
	PairZigbeeDeviceCallback pairCallback;
	/**
	 * Ack task of the current pairing session, removed from the gateway on stop or cancel.
	 */
	AckReplyCallback pairTask;
	/**
	 * Timeout callback of the latest quick setup; it is removed when that setup reaches its
	 * outcome.
	 */
	AckStatusCallback setupTimer;
	/**
	 * Last status value given to PairingEventHandler.onStatus; it is passed back to the gateway in
	 * stopPairing.
	 */
	int statusCode;

	public ConfigZigbeeDeviceHandlerImpl(CoreService gateway) {
		super();
		this.gateway = gateway;
	}

	@Override
	public void checkZigbeeGatewayAvailable(CheckDeviceAvailableCallback callback) {
		// Waits up to 5000 ms for a reply with no retries; a reply ends the wait, and no reply
		// within it is reported as not available.
		gateway.pingZigbeeNetwork(new AckReplyCallback<DeviceAvailableEvent>(5000L, 0) {
			@Override
			public void handleEvent(DeviceAvailableEvent event) {
				ILogR.D(new Object[]{TAG, "checkNetworkAvailable", event.isAvailable()});
				gateway.removeAckCallback(this);
				callback.onDeviceAvailable(event.isAvailable());
			}

			@Override
			public void onStatus(int statusCode, IoTAckStatus status, int eventCode) {
				ILogR.D(new Object[]{TAG, "pingZigbeeNetworkStatus:onStatus", status, "statusCode",eventCode});
				// Other statuses are only logged, so the caller hears either the reply or a
				// timeout.
				if (status == IoTAckStatus.Timeout) {
					callback.onDeviceAvailable(false);
				}
			}
		});
	}

	@Override
	public void checkGatewayAvailable(int retry, CheckListDeviceAvailableCallback listener) {
		this.listCallback = listener;
		// The previous check is unregistered before its fields are overwritten, so only the newest
		// check stays registered with the gateway.
		if(this.listChecker!=null){
			gateway.removeAckCallback(this.listChecker);
		}
			// The retry count is turned into a timeout with no retries: retry 3 gives a 3000 ms
			// wait.
			this.listChecker = new CheckListTask(retry * 1000, 0) {
				@Override
				protected void onDevicesChecked(Collection<IoTDevice> noResponseDevices) {
					// Both fields are cleared before the listener runs, so a new check started
					// from inside the listener is not wiped out afterwards.
					final CheckListDeviceAvailableCallback listenerCallback = listCallback;
					listCallback = null;
					listChecker = null;
					listenerCallback.onDeviceAvailable(noResponseDevices);
				}
			};
			gateway.checkDevicesAvailable(listChecker);
	};

	@Override
	public void cancelCheckZigbeeGatewayAvailable() {
		// The listener is not told about the cancel; listCallback stays set until the next check
		// replaces it.
		if (listChecker != null) {
			gateway.removeAckCallback(listChecker);
			listChecker = null;
		}
	}

	@Override
	public Collection<Integer> getListIotProductSupport(String rootUuid) {
		// The list stays empty when the root uuid is not in the data store or its product code has
		// no case below.
		Collection<Integer> support= new ArrayList<Integer>();
		IoTDevice host = (DeviceEntity) AppContext.getDataStore().getItem(DeviceEntity.class, "uuid", rootUuid);
		if(host!=null) {
			IoTProductId productId= host.getProductCode();
			switch(productId) {
				case DQASUB01000101:
					// device types this gateway can pair
					support.add(21);
					support.add(31);
					support.add(33);
					support.add(3);
					support.add(4);
					support.add(19);
					support.add(6);
					break;
				default:
					break;
			}
		}
		return support;
	}

	@Override
	public void startPairZigbeeDevice(String rootUuid, int duration, int enableZ2m, PairZigbeeDeviceCallback listener) {
		this.pairCallback = listener;
			if(pairTask!= null){
				gateway.removeAckCallback(pairTask);
			}
		// The duration in seconds also becomes the task timeout: 60 gives 60000 ms with no
		// retries. The task keeps the listener for itself, and the same listener is stored in
		// pairCallback.
		if(gateway.startPairing(rootUuid, 3, duration, enableZ2m, pairTask = new PairingEventHandler(this, (long)duration * 1000,0, listener, rootUuid))){
		}
	}
	@Override
	public void stopPairZigbeeDevice(String rootUuid) {
		// pairCallback is cleared first, so events that arrive while the gateway stops make
		// PairingEventHandler return early.
		pairCallback = null;
		if(pairTask!= null){
			gateway.removeAckCallback(pairTask);
			pairTask = null;
		}
		gateway.stopPairing(statusCode,3, rootUuid);
	}

	//z2m
	@Override
	public void syncDeviceToCloud(String rootUUid, IoTPairedZ2mDevice device, String groupId, String label, int deviceVersionCode, RequestCallback<IoTDevice> callBack) {
		ILogR.D(new Object[]{TAG, "syncDeviceToCloud:IoTPairedZigbeeDevice", rootUUid});
		// Any missing piece fails at once with -1, and the gateway is not called.
		if(device.getProductModel() == null || device.getSuggessDeviceType()==0 || device.getSuggessEndpoints()==null ) {
			callBack.onFailure(-1, "product model is null, or deviceType not support, or endpoint is null");
		}else {
			IoTProductModel productModel = device.getProductModel();
			int protocol =productModel.getProtocol();
			ILogR.D(new Object[]{TAG, "syncDeviceToCloud:product Protocol", protocol});
			// The entity is keyed by the IEEE address; the model's protocol is only logged, and
			// the protocol set below is the fixed value 203.
			DeviceEntity syncEntity = new DeviceEntity(device.getIeeeAddr());
			syncEntity.setRootUuid(rootUUid);
			syncEntity.setProductId(productModel.getModelId());
			syncEntity.setGroupId(groupId);
			syncEntity.setLabel(label);
			syncEntity.setFeatures(new int[0]);
			syncEntity.setLocationId(gateway.getLocationId());
			syncEntity.setPartnerId(AppConfig.getPreferences().getString("app_partner_id", "RG"));
			syncEntity.setProtocol(203);
			// Product infos are 65535, the model's device type and the caller's version code.
			syncEntity.setProductInfos(new int[]{65535, productModel.getDevType(), deviceVersionCode});
			EventAttributes eventAttributes= new EventAttributes();
			eventAttributes.setEventAttrs(productModel.getEventAttrs());
			syncEntity.setAddr(device.getNwkAddr());
			// The network address is stored twice, raw and as a short hex string.
			syncEntity.setNwkAddr(ByteUtil.getShortHex(device.getNwkAddr()));
			syncEntity.setCdev(DeviceCategory.ZIGBEE_Z2M);
			HashMap<Integer, IoTElementInfo> elementInfo = new HashMap<Integer, IoTElementInfo>();
			// Element ids are the keys of the suggested endpoints in the map's iteration order,
			// and each endpoint's int array becomes the IoTElementInfo under the same key;
			// endpoints {1: a, 2: b} give ids [1, 2] when the map iterates in that order.
			int[] elementIds = new int[device.getSuggessEndpoints().size()];
			int i = 0;
			for(Map.Entry<Integer, int[]> entry : device.getSuggessEndpoints().entrySet()) {
				 elementIds[i]= entry.getKey();
				 elementInfo.put(entry.getKey(), new IoTElementInfo(entry.getValue()));
				i++;
			}
			syncEntity.setElementIds(elementIds);
			syncEntity.setElementInfos(elementInfo);
			syncEntity.setEventAttributes(eventAttributes);
			// The adapter forwards the gateway's DeviceEntity result to the caller's IoTDevice
			// callback unchanged.
			gateway.syncDevice(syncEntity, new RequestCallback<DeviceEntity>() {

				public void handleSuccess(DeviceEntity variable) {
					callBack.onSuccess(variable);
				}

				@Override
				public void onFailure(int errorCode, String what) {
					callBack.onFailure(errorCode, what);
				}

				@Override
				public void onSuccess(DeviceEntity variable) {
					this.handleSuccess(variable);
				}
				
			});
		}
	}

	//z3
	@Override
	public void syncDeviceToCloud(String rootUuid, IoTPairedZigbeeDevice device, String groupId, String label, int deviceVersionCode, RequestCallback<IoTDevice> callBack) {
		ILogR.D(new Object[]{TAG, "syncDeviceToCloud:IoTPairedZigbeeDevice", rootUuid});
		// The model is read again from the data store by the paired model's id, and features,
		// protocol and product infos come from this stored copy.
		ProductModel productModel = (ProductModel) AppContext.getDataStore().getItem(ProductModel.class, "modelId",device.getIoTProductModel().getModelId());
		// Z3 devices are keyed by MAC, while Z2M devices are keyed by IEEE address.
		DeviceEntity syncEntity = new DeviceEntity(device.getMac());
		syncEntity.setRootUuid(rootUuid);
		syncEntity.setProductId(productModel.getModelId());
		syncEntity.setGroupId(groupId);
		syncEntity.setLabel(label);
		syncEntity.setFeatures(productModel.getAttrs());
		syncEntity.setLocationId(gateway.getLocationId());
		syncEntity.setPartnerId(AppConfig.getPreferences().getString("app_partner_id", "RG"));
		syncEntity.setProtocol(productModel.getProtocol());
		// The third product info is the model's device sub type, except for product codes
		// DQMTZB01000101 and DQMTZB01000102, which take the caller's deviceVersionCode. The code
		// is read from syncEntity after its product id is set.
		syncEntity.setProductInfos(new int[]{productModel.getManufacturer(), productModel.getDevType(), syncEntity.getProductCode()!=IoTProductId.DQMTZB01000101&&syncEntity.getProductCode()!=IoTProductId.DQMTZB01000102?productModel.getDevSubType():deviceVersionCode});
		EventAttributes eventAttributes= new EventAttributes();
		eventAttributes.setEventAttrs(productModel.getEventAttrs());
		syncEntity.setAddr(device.getNwkAddr());
		syncEntity.setNwkAddr(ByteUtil.getShortHex(device.getNwkAddr()));
		syncEntity.setCdev(DeviceCategory.ZIGBEE);
		// A template device built from the model supplies element ids and infos, so they follow
		// the model's defaults and not the device's endpoints.
		DeviceEntity initDevice= DeviceInfoFactory.createDevice(null, productModel);
		syncEntity.setElementIds(initDevice.getElementIds());
		syncEntity.setElementInfos(initDevice.getElementInfos());
		syncEntity.setEventAttributes(eventAttributes);
		gateway.syncDevice(syncEntity, new RequestCallback<DeviceEntity>() {

			public void handleSuccess(DeviceEntity variable) {
				callBack.onSuccess(variable);
			}

			@Override
			public void onFailure(int errorCode, String what) {
				callBack.onFailure(errorCode, what);
			}

			@Override
			public void onSuccess(DeviceEntity variable) {
				this.handleSuccess(variable);
			}
		});
	}


	@Override
	public void cancelSetupDevice() {
		// Stops the list check, the pairing task and a quick setup's timeout, but leaves
		// pairCallback in place.
		cancelCheckZigbeeGatewayAvailable();
		if(pairTask!= null){
			gateway.removeAckCallback(pairTask);
			pairTask = null;
		}
		if(setupTimer!= null){
			gateway.removeAckCallback(setupTimer);
		}
	}

	/**
	 * Pairs through the root device and syncs the first paired device; one outcome reaches the
	 * listener: the synced device, or a failure (nothing paired, an unknown device, the sync, or
	 * timeoutSec running out first, which also stops the pairing).
	 */
	@Override
	public void quickPairZigbeeAndSyncDeviceToCloud(String rootUuid, int duration, int elementProductId, String groupId, String name, int timeoutSec, QuickSetupDeviceCallback listener) {
		// Only the first outcome reaches the listener: after a timeout, for example, a later sync
		// success or failure finds done already true and is dropped.
		AtomicBoolean done = new AtomicBoolean();
		RequestCallback<IoTDevice> outcome = new RequestCallback<IoTDevice>() {
			@Override
			public void onSuccess(IoTDevice device) {
				if (done.compareAndSet(false, true)) {
					// Removing the timer keeps it from firing after a result has been reported.
					gateway.removeAckCallback(setupTimer);
					listener.onDeviceSynced(device);
				}
			}

			@Override
			public void onFailure(int errorCode, String what) {
				if (done.compareAndSet(false, true)) {
					gateway.removeAckCallback(setupTimer);
					listener.onFailure(errorCode, what);
				}
			}
		};
		// The timeout is computed in long milliseconds: timeoutSec 30 gives 30000 ms with no
		// retries.
		setupTimer = new AckStatusCallback(timeoutSec * 1000L, 0) {
			@Override
			public void onStatus(int ackId, IoTAckStatus status, int code) {
				// Pairing is stopped even when an outcome has already been reported, and the
				// failure is then dropped by the done flag.
				stopPairZigbeeDevice(rootUuid);
				outcome.onFailure(-1, "setup timed out");
			}
		};
		gateway.getAckManager().register("quickSetup", setupTimer);
		// Z2M is enabled, and elementProductId is passed on as the deviceVersionCode of the sync.
		startPairZigbeeDevice(rootUuid, duration, 1, new PairZigbeeDeviceCallback() {
			@Override
			public void onPairingStatus(int status) {
				// Pairing status updates go straight to the listener and do not settle the
				// outcome.
				listener.onPairingStatus(status);
			}

			@Override
			public void onPairedDevice(IoTPairedZigbeeDevice device) {
				syncDeviceToCloud(rootUuid, device, groupId, name, elementProductId, outcome);
			}

			@Override
			public void onPairedDevice(IoTPairedZ2mDevice device) {
				syncDeviceToCloud(rootUuid, device, groupId, name, elementProductId, outcome);
			}

			@Override
			public void onPairedUnknownDevice(String ieeeAddr, String deviceName, String manufacturer) {
				outcome.onFailure(-1, "unknown device " + ieeeAddr);
			}

			@Override
			public void onNotDevicePaired() {
				outcome.onFailure(-1, "no device paired");
			}
		});
	}

	@Override
	public void addUsbDongleZigbeeDevice(String rootUuid, IoTAccessoryUsbDevice device, RequestCallback<IoTDevice> callBack) {
		DeviceEntity host =(DeviceEntity) AppContext.getDataStore().getItem(DeviceEntity.class, "uuid",rootUuid);
		ProductModel productModel = (ProductModel) AppContext.getDataStore().getItem(ProductModel.class, "modelId",device.getProductId());
		// A found host and model give a device of the model's defaults behind the host, synced
		// like a paired one.
		if(host==null || productModel==null) {
			callBack.onFailure(-1, "not found model or host device");
		}else {
			// No MAC, IEEE or network address is set here; the entity carries only what the
			// factory builds from the model plus the fields below.
			DeviceEntity syncEntity = DeviceInfoFactory.createDevice(null, productModel);
			syncEntity.setRootUuid(rootUuid);
			// The label is the model's name, because no name is passed in.
			syncEntity.setLabel(productModel.getName());
			syncEntity.setFeatures(productModel.getAttrs());
			syncEntity.setLocationId(gateway.getLocationId());
			syncEntity.setPartnerId(AppConfig.getPreferences().getString("app_partner_id", "RG"));
			syncEntity.setProductInfos(new int[]{productModel.getManufacturer(), productModel.getDevType(), productModel.getDevSubType()});
			syncEntity.setCdev(DeviceCategory.ZIGBEE);
			gateway.syncDevice(syncEntity, new RequestCallback<DeviceEntity>() {
				@Override
				public void onSuccess(DeviceEntity variable) {
					callBack.onSuccess(variable);
				}

				@Override
				public void onFailure(int errorCode, String what) {
					callBack.onFailure(errorCode, what);
				}
			});
		}
	}


	/**
	 * Reads the whole stream as UTF-8 in 1024-character chunks and returns the text, or null for a
	 * null stream or any read error.
	 */
	static String readStreamToString(InputStream inputStream){
		if(inputStream!=null) {
			Writer writer =new StringWriter();
			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader( new InputStreamReader( inputStream, "UTF-8"));
				int n;
				while( (n = reader.read( buffer)) != -1) {
					writer.write( buffer, 0, n );
				}
			}catch (Exception e){
				// On an error any text read so far is dropped and the method returns null.
				writer = null;
			}
			return writer ==null?null:writer.toString() ;
		}
		return null;
	}


}
