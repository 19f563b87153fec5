/*
 * Declares only a package-visible SettingDao field and no methods.
 */
package fr.brivevio.kitchen.services;

import fr.brivevio.kitchen.dao.SettingDao;

public class SettingsService {

    SettingDao settingDao;
}
