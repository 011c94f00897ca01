package com.adyen.services.posregistration;

/**
 * The PSP's registration service. RunSoapRequest.exchange looks an operation up here by its method
 * name and sends nothing when the name is absent, so every operation the app sends must be
 * declared, under exactly that name.
 */
public interface PosRegistrationService {

	RegisterAppResponse registerApp(RegisterAppRequest request);

	RegisterDeviceResponse registerDevice(RegisterDeviceRequest request);
}
