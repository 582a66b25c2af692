package bgz

import bgz.form.FormUtil
import kz.nextbase.script._WebFormData
import org.junit.Test

class FormUtilTest {

    @Test
    void validateNamesTheEmptyRequiredField() {
        def fd = new _WebFormData([name: ['x'] as String[], code: [''] as String[]])
        assert FormUtil.validate(fd, [name: 'Название', code: 'Код']) == 'Поле "Код" не заполнено'
        fd = new _WebFormData([name: ['x'] as String[], code: ['7'] as String[]])
        assert FormUtil.validate(fd, [name: 'Название', code: 'Код']) == null
    }
}
