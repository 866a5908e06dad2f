/*
 * Form API for a page that embeds the form: read and set field values, reset and submit.
 */
var FormVuAPI = {
    getFormData: function () {
        return FormViewer.getFormData();
    },
    getFieldValue: function (name) {
        return idrform.doc.getField(name).value;
    },
    setFieldValue: function (name, value) {
        idrform.doc.getField(name).value = value;
    },
    resetForm: function () {
        idrform.doc.resetForm();
    },
    submitForm: function (url) {
        return FormViewer.handleFormSubmission(url, 'formdata');
    }
};
