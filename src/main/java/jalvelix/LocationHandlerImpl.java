/*
 * Reads and writes locations. Lookups go to the AppContext database as LocationRecord rows viewed
 * as IoTLocation, and writes go through CoreService's data service, with results passed back to a
 * RequestCallback. Update and delete first load the stored record, failing with code -1 without
 * calling the data service when it is missing. getCurrentLocation() follows the service's current
 * location id on every call.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.Collection;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTLocation;
import rogo.iot.module.rogocore.sdk.handler.LocationHandler;

public class LocationHandlerImpl implements LocationHandler
{
    private final String logTag = "LocationHandlerImpl";
    public LocationHandlerImpl(CoreService service)
    {
        this.service = service;
    }
    /**
     * Cache for getCurrentLocation(), used only while its uuid matches the service's current
     * location id.
     */
    IoTLocation currentLocation;
    private final CoreService service;

    @Override
    public IoTLocation getCurrentLocation()
    {
        // When the cache is empty or the current location id has changed, the location is read
        // from the database instead.
        if(currentLocation != null && currentLocation.getUuid().equals(this.service.getCurrentLocationId())) return currentLocation;
        return (IoTLocation) AppContext.getDatabase().getItem(LocationRecord.class,IoTLocation.class,"uuid",this.service.getCurrentLocationId());
    }

    @Override
    public void createLocation(String locationName, String locationDesc, RequestCallback<IoTLocation> callback)
    {
        // A new record carries only label and description; the callback gets the saved record
        // converted with toIoTLocation().
        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setLabel(locationName);
        locationRecord.setDesc(locationDesc);
        service.getDataService().addLocation(locationRecord, new DbCallback<LocationRecord>()
        {
            @Override
            public void onSuccess(LocationRecord e) {
                callback.onSuccess(e.toIoTLocation());
            }

            @Override
            public void onFailure(int errorCode, String errorMassage) {
                callback.onFailure(errorCode,errorMassage);
            }
        });
    }

    @Override
    public void updateLocation(String locationId, String locationName, String locationDesc, RequestCallback<IoTLocation> callback)
    {
        // The stored record is changed in memory before the save; on success the callback receives
        // the record the data service returns.
        final LocationRecord location = (LocationRecord) AppContext.getDatabase().getItem(LocationRecord.class,"uuid", locationId);
        if(location != null)
        {
            location.setLabel(locationName);
            location.setDesc(locationDesc);
            service.getDataService().updateLocation(location, new DbCallback<LocationRecord>()
            {
                @Override
                public void onSuccess(LocationRecord location)
                {
                    callback.onSuccess(location.toIoTLocation());
                }

                @Override
                public void onFailure(int errorCode, String errorMassage)
                {
                    callback.onFailure(errorCode, errorMassage);
                }
            });
        }
        else
        {
            callback.onFailure(-1,"not found location in database");
        }
    }

    public IoTLocation getLocation(String locationId)
    {
        ILogR.D(new Object[]{logTag,"get", locationId});
        return (IoTLocation) AppContext.getDatabase().getItem(LocationRecord.class,IoTLocation.class,"uuid",locationId);
    }

    @Override
    public Collection<IoTLocation> getAll()
    {
        try
        {
            // Any exception from the database read yields an empty list, so callers cannot tell a
            // failure from having no locations.
            return AppContext.getDatabase().getAll(LocationRecord.class, IoTLocation.class);
        }
        catch (Exception err)
        {
            err.getMessage();
        }
        return new ArrayList<IoTLocation>();
    }

    @Override
    public void delete(String locationId, RequestCallback<Boolean> callback)
    {
        final LocationRecord location = (LocationRecord) AppContext.getDatabase().getItem(LocationRecord.class,"uuid", locationId);
        if(location != null)
        {
            service.getDataService().deleteLocation(location, new DbCallback<LocationRecord>()
            {
                @Override
                public void onSuccess(LocationRecord location)
                {
                    callback.onSuccess(true);
                }

                @Override
                public void onFailure(int errorCode, String errorMassage) {
                    callback.onFailure(errorCode, errorMassage);
                }
            });
        }
        else
        {
            callback.onFailure(-1,"location item is not exist in database");
        }
    }

    @Override
    public Object get(String uuid)
    {
        // Generic lookup by uuid through getLocation(), which logs each request.
        return getLocation(uuid);
    }
}
