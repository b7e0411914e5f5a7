/**
 * Declares the module's required JavaFX, Jackson, HTTP, Commons IO and SLF4J modules, exports its
 * five packages, and opens three of them for reflective access.
 */
module com.obnevel.chickenupdater {
    requires javafx.controls;
    requires javafx.fxml;
    requires javafx.graphics;
    requires javafx.base;
    requires java.desktop;
    requires com.fasterxml.jackson.databind;
    requires org.apache.httpcomponents.client5.httpclient5;
    requires org.apache.httpcomponents.core5.httpcore5;
    requires org.apache.commons.io;
    requires org.slf4j;
    requires java.net.http;

    exports com.obnevel.chickenupdater;
    exports com.obnevel.chickenupdater.config;
    exports com.obnevel.chickenupdater.controllers;
    exports com.obnevel.chickenupdater.managers;
    exports com.obnevel.chickenupdater.models;

    // FXMLLoader reaches controllers and their injected fields by reflection, so loading FXML
    // fails without these opens.
    opens com.obnevel.chickenupdater to javafx.fxml;
    opens com.obnevel.chickenupdater.controllers to javafx.fxml;
    // Jackson binds JSON to model classes by reflection.
    opens com.obnevel.chickenupdater.models to com.fasterxml.jackson.databind;
}
