/*
 * A singleton, created on first use, that formats and geocodes phone numbers through the
 * phone-number classes in com.android.i18n.phonenumbers, reached only by reflection. The
 * constructor reads the locale, picks a country code, then looks up classes and methods. Each
 * lookup that fails leaves its field null. The public methods test those fields and return the
 * input, or null, when a feature is not available. format(String, PNFormat) parses, validates and
 * formats with that library, while format(String, String) calls PhoneNumberUtils.formatNumber
 * reflectively.
 */
package com.pelmetix.lib.utils;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import java.util.Locale;

import tiny.lib.misc.ExFactory;
import tiny.lib.misc.utils.Enums;
import tiny.lib.misc.utils.Reflector;
import tiny.lib.misc.utils.StrUtils;

/**
 * Phone numbers helper. Provides reflected access to appropriate classes in various kinds.
 */
public final class PnHelper {
	private String mCountryIso;
	private Locale mLocale;
	
	private Object _phoneNumberUtil;
	private Object _offlineGeocoder;
	
	public enum PNFormat {
		E164, INTERNATIONAL, NATIONAL, RFC3966;
		
		/**
		 * Holds the matching constant of the library's PhoneNumberFormat enum, set by init_18n; it
		 * stays null if that enum class is not found.
		 */
		Object map;
	}
	
	private Reflector.M pnu_parse;
	private Reflector.M pnu_isValidNumber;
	private Reflector.M pnu_format;
	private Reflector.M pnu_formatSS;
	private Reflector.M og_getDescriptionForNumber;

	public static PnHelper get() {
		return Holder.INST;
	}

	private PnHelper() {
		// mLocale must be set before detectCountry, which falls back to the locale's country.
		mLocale = ExFactory.getContext().getResources().getConfiguration().locale;
		detectCountry();
		init_18n();
	}

	@SuppressWarnings("unchecked")
	private void init_18n() {
		String pkg = "com.android.i18n.phonenumbers";

		Class<?> pnuClass = Reflector.findClass( pkg + ".PhoneNumberUtil" );
		Class<?> pnClass = Reflector.findClass( pkg + ".Phonenumber$PhoneNumber" );
		Class<?> pnfClass = Reflector.findClass( pkg + ".PhoneNumberUtil$PhoneNumberFormat" );
		// All three classes are needed before any library method is looked up; without them parse,
		// isValidNumber and format stay null.
		if (pnuClass != null && pnClass != null && pnfClass != null) {
			Reflector.M getInstance = Reflector.findMethod(pnuClass, "getInstance" );
			_phoneNumberUtil = getInstance.invoke( null );
			if (_phoneNumberUtil != null) {
				// and now get proper phone number format objects:
				Object[] enums = pnfClass.getEnumConstants();
				if (enums != null) {
					@SuppressWarnings("rawtypes")
					Enum def = (Enum)enums[0];
					PNFormat.E164.map = Enums.parse( "E164", def );
					PNFormat.INTERNATIONAL.map = Enums.parse( "INTERNATIONAL", def );
					PNFormat.NATIONAL.map = Enums.parse( "NATIONAL", def );
					PNFormat.RFC3966.map = Enums.parse( "RFC3966", def );
				}

				pnu_parse = Reflector.findMethod(pnuClass, "parse", String.class, String.class );
				// A failed lookup is turned into null because null is what the public methods test
				// for.
				if (!pnu_parse.isFound) {
					pnu_parse = null;
				}

				pnu_isValidNumber = Reflector.findMethod( pnuClass, "isValidNumber", pnClass );
				if (!pnu_isValidNumber.isFound) {
					pnu_isValidNumber = null;
				}

				pnu_format = Reflector.findMethod( pnuClass, "format", pnClass, pnfClass );
				if (!pnu_format.isFound) {
					pnu_format = null;
				}
			}

		}

		// geo code service

		Class<?> ogClass = Reflector.findClass( pkg + ".geocoding.PhoneNumberOfflineGeocoder" );
		// The geocoder needs the PhoneNumber class for its method signature;
		// getGeocodedLocationFor also requires pnu_parse from the block above.
		if (ogClass != null && pnClass != null) {
			Reflector.M getInstance = Reflector.findMethod( ogClass, "getInstance" );
			_offlineGeocoder = getInstance.invoke( null );
			if (_offlineGeocoder != null) {
				og_getDescriptionForNumber = Reflector.findMethod( ogClass, "getDescriptionForNumber", pnClass, Locale.class );
				if (!og_getDescriptionForNumber.isFound) {
					og_getDescriptionForNumber = null;
				}
			}
		}

		// The two-String formatNumber overload of the public PhoneNumberUtils exists only on newer
		// platforms, so it is looked up too, and on older ones pnu_formatSS stays null.
		pnuClass = PhoneNumberUtils.class;
		pnu_formatSS = Reflector.findMethod(pnuClass, "formatNumber", String.class, String.class );
		if (!pnu_formatSS.isFound) {
			pnu_formatSS = null;
		}

	}

	/**
	 * Tries network ISO, then SIM, then locale, then "ru", and upper-cases the result ("de"
	 * becomes "DE"). A null or empty value moves to the next source.
	 */
	private void detectCountry() {
		TelephonyManager tm = (TelephonyManager)ExFactory.getSystemService(Context.TELEPHONY_SERVICE);

		// check network iso first, since it's the user's actual Country

		mCountryIso = tm.getNetworkCountryIso();

		// if network iso is unknown, fall at least to the sim card

		if (StrUtils.isNullOrEmpty(mCountryIso))
			mCountryIso = tm.getSimCountryIso();

		if (StrUtils.isNullOrEmpty(mCountryIso))
			mCountryIso = mLocale.getCountry();

		if (StrUtils.isNullOrEmpty(mCountryIso)) {
			mCountryIso = "ru";
		}

		mCountryIso = mCountryIso.toUpperCase();
	}

	/**
	 * Parses the number with iso as the default region, then asks the offline geocoder for a
	 * description in the device locale. Null comes back when either reflected method is missing or
	 * contactPhone is null.
	 */
	public String getGeocodedLocationFor(String contactPhone, String iso) {
		String sLocal = null;
		if (pnu_parse != null && og_getDescriptionForNumber != null && contactPhone != null) {

			Object structuredNumber = pnu_parse.invoke( _phoneNumberUtil, contactPhone, iso );
			if (structuredNumber != contactPhone) {
				Object ret = og_getDescriptionForNumber.invoke( _offlineGeocoder, structuredNumber, mLocale );
				sLocal = (String) ret;
			}
		}

		return sLocal;
	}

	public String getGeocodedLocationFor(String contactPhone) {
		return getGeocodedLocationFor( contactPhone, mCountryIso );
	}

	/**
	 * Parses with mCountryIso as the default region. The input comes back unchanged when parse is
	 * unavailable, the parse gives null, the number is not valid, or formatting gives null.
	 */
	public String format(String phone, PNFormat format) {
		if (pnu_parse == null)
			return phone;

		if (phone != null) {
			Object structuredNumber = pnu_parse.invoke( _phoneNumberUtil, phone, mCountryIso );
			if (structuredNumber != null) {
				Object valid = pnu_isValidNumber.invoke( _phoneNumberUtil, structuredNumber );
				if (valid != null && (Boolean) valid) {
					Object formatted = pnu_format.invoke( _phoneNumberUtil, structuredNumber, format.map );
					if (formatted != null)
						phone = (String) formatted;
				}
			}
		}

		return phone;
	}

	/**
	 * A null iso falls back to the detected country. The target passed to invoke is null because
	 * formatNumber is static. A null result leaves sn as given.
	 */
	public String format(String sn, String iso) {
		if (pnu_formatSS == null)
			return sn;

		if (sn != null) {
			if (iso == null)
				iso = mCountryIso;

			// reflected PhoneNumberUtils.formatNumber(number, defaultCountryIso)

			Object ret = pnu_formatSS.invoke( null, sn, iso );
			if (ret != null)
				sn = (String) ret;
		}

		return sn;
	}

	public static String formatNumber(String normalizedNumber, String countryISO) {
		return get().format( normalizedNumber, countryISO );
	}

	public static String getCountryIso() {
		return get().mCountryIso;
	}

	/**
	 * Holder is initialized on the first get(), so construction and all reflection run once, on
	 * first use.
	 */
	private static final class Holder {
		private static PnHelper INST = new PnHelper();
	}
}
