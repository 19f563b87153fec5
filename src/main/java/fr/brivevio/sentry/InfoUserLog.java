/*
 * Holds the version and license details that go with an error report and turns them into a flat
 * key/value map. Fields are plain mutable properties, filled by the all-arguments constructor or
 * the setters, and any of them may stay null. asMap copies their current values into a new map on
 * each call, so setter calls made later don't change a map already handed out.
 */
package fr.brivevio.sentry;

import java.util.HashMap;
import java.util.Map;

/**
 * les infos Ã  envoyer Ã  sentry
 *
 */
public class InfoUserLog {

    private String softwareVersion;
    private String databaseVersion;
    private String licenseEmail;
    private String licenseCompany;
    private String licenseFullName;
    private Long licenseActivationId;
    private Long licenseId;
    private String phoneTicket;

    /**
     * Leaves every field null; SentryLogger builds its instance this way and then sets only the
     * two version fields.
     */
    public InfoUserLog() {
    }

    /**
     * Assigns the eight values in parameter order; the ids are boxed Longs, so null is accepted
     * for an unknown id.
     */
    public InfoUserLog(String softwareVersion, String databaseVersion, String licenseEmail, String licenseCompany, String licenseFullName, Long licenseActivationId, Long licenseId, String phoneTicket) {
        this.softwareVersion = softwareVersion;
        this.databaseVersion = databaseVersion;
        this.licenseEmail = licenseEmail;
        this.licenseCompany = licenseCompany;
        this.licenseFullName = licenseFullName;
        this.licenseActivationId = licenseActivationId;
        this.licenseId = licenseId;
        this.phoneTicket = phoneTicket;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getDatabaseVersion() {
        return databaseVersion;
    }

    public String getLicenseEmail() {
        return licenseEmail;
    }

    public String getLicenseCompany() {
        return licenseCompany;
    }

    public String getLicenseFullName() {
        return licenseFullName;
    }

    public Long getLicenseActivationId() {
        return licenseActivationId;
    }

    public Long getLicenseId() {
        return licenseId;
    }

    public String getPhoneTicket() {
        return phoneTicket;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public void setDatabaseVersion(String databaseVersion) {
        this.databaseVersion = databaseVersion;
    }

    public void setLicenseEmail(String licenseEmail) {
        this.licenseEmail = licenseEmail;
    }

    public void setLicenseCompany(String licenseCompany) {
        this.licenseCompany = licenseCompany;
    }

    public void setLicenseFullName(String licenseFullName) {
        this.licenseFullName = licenseFullName;
    }

    public void setLicenseActivationId(Long licenseActivationId) {
        this.licenseActivationId = licenseActivationId;
    }

    public void setLicenseId(Long licenseId) {
        this.licenseId = licenseId;
    }

    public void setPhoneTicket(String phoneTicket) {
        this.phoneTicket = phoneTicket;
    }

    /**
     * on as un map pour mettre dans le loggir sentry
     */
    public Map<String, Object> asMap() {
        // A new HashMap on each call, keeping null values as entries, so the map always holds the
        // same eight keys even for an empty instance; SentryLogger copies each entry into the
        // Sentry context as an extra.
        Map<String, Object> map = new HashMap<>();
        map.put("softwareVersion", softwareVersion);
        map.put("databaseVersion", databaseVersion);
        map.put("licenseEmail", licenseEmail);
        map.put("licenseCompany", licenseCompany);
        map.put("licenseFullName", licenseFullName);
        map.put("licenseActivationId", licenseActivationId);
        map.put("licenseId", licenseId);
        // The key here is phoneResto rather than the field name, so a reader of the map must look
        // up phoneResto to find phoneTicket.
        map.put("phoneResto", phoneTicket);
        return map;
    }

    @Override
    public String toString() {
        // Lists seven fields in declaration order, leaving out phoneTicket; null fields print as
        // null.
        return "InfoUser{" + "softwareVersion=" + softwareVersion + ", databaseVersion=" + databaseVersion + ", licenseEmail=" + licenseEmail + ", licenseCompany=" + licenseCompany + ", licenseFullName=" + licenseFullName + ", licenseActivationId=" + licenseActivationId + ", licenseId=" + licenseId + '}';
    }

}
