// Helpers shared by the admin screens: JSON calls, tables, paging, form values
var jsz = {
    query: function (params) {
        var q = new URLSearchParams();
        Object.keys(params || {}).forEach(function (k) {
            [].concat(params[k]).forEach(function (v) { if (v !== undefined && v !== null) q.append(k, v); });
        });
        return q.toString();
    },
    get: function (url, params) {
        return fetch(url + '?' + jsz.query(params)).then(function (r) { return r.json(); });
    },
    post: function (url, body) {
        return fetch(url, {method: 'POST', body: body}).then(function (r) { return r.json(); });
    },
    download: function (url, params) {
        location.href = url + '?' + jsz.query(params);
    },
    esc: function (v) {
        return v === undefined || v === null ? '' : String(v).replace(/[&<>"]/g, function (c) {
            return {'&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;'}[c];
        });
    },
    time: function (ms) {
        return ms ? new Date(Number(ms)).toLocaleString() : '';
    },
    // rows into the tbody; each column is a field name or a function of the row answering HTML
    table: function (tbody, rows, cols) {
        document.querySelector(tbody).innerHTML = (rows || []).map(function (row, i) {
            return '<tr>' + cols.map(function (c) {
                return '<td>' + (typeof c === 'function' ? c(row, i) : jsz.esc(row[c])) + '</td>';
            }).join('') + '</tr>';
        }).join('') || '<tr><td colspan="' + cols.length + '">暂无数据</td></tr>';
    },
    // page links of a Pagination; load(pageNumber) fetches a page
    pager: function (el, page, load) {
        var box = document.querySelector(el);
        box.innerHTML = '共 ' + page.totalCount + ' 条 第 ' + page.pageNo + '/' + Math.max(page.totalPage, 1) + ' 页 '
            + '<button data-p="' + (page.pageNo - 1) + '"' + (page.pageNo <= 1 ? ' disabled' : '') + '>上一页</button>'
            + '<button data-p="' + (page.pageNo + 1) + '"' + (page.pageNo >= page.totalPage ? ' disabled' : '') + '>下一页</button>';
        box.querySelectorAll('button').forEach(function (b) { b.onclick = function () { load(Number(b.dataset.p)); }; });
    },
    // the edit and delete buttons of a row, calling the screen's edit(id) and remove(id)
    actions: function (row) {
        return '<button onclick="edit(\'' + row._id + '\')">编辑</button> <button onclick="remove(\'' + row._id + '\')">删除</button>';
    },
    // a page of a paged action into #list and #pager, ten rows a page
    page: function (url, params, cols, pageNumber) {
        params.pageNumber = pageNumber;
        params.pageSize = 10;
        jsz.get(url, params).then(function (r) {
            jsz.table('#list', r.data.list, cols);
            jsz.pager('#pager', r.data, function (p) { jsz.page(url, params, cols, p); });
        });
    },
    // values of a form's named fields: numbers, checkboxes and dates (as ms) converted
    values: function (form) {
        var data = {};
        Array.prototype.forEach.call(form.elements, function (e) {
            if (!e.name || e.type === 'file') return;
            if (e.type === 'checkbox') data[e.name] = e.checked;
            else if (e.type === 'number') data[e.name] = e.value === '' ? null : Number(e.value);
            else if (e.type === 'datetime-local') data[e.name] = e.value ? new Date(e.value).getTime() : null;
            else data[e.name] = e.value;
        });
        return data;
    },
    fill: function (form, data) {
        Array.prototype.forEach.call(form.elements, function (e) {
            if (!e.name || e.type === 'file' || !(e.name in data)) return;
            var v = data[e.name];
            if (e.type === 'checkbox') e.checked = v === true || v === 'true';
            else if (e.type === 'datetime-local') e.value = v ? new Date(Number(v) - new Date().getTimezoneOffset() * 60000).toISOString().slice(0, 16) : '';
            else e.value = v === null || v === undefined ? '' : v;
        });
    },
    // the unions for a picker, after its first option
    unions: function (select) {
        jsz.get('/platform/jsz/cxtj/union/getAllUnion').then(function (r) {
            document.querySelector(select).innerHTML += r.data.map(function (u) {
                return '<option value="' + jsz.esc(u.id) + '">' + jsz.esc(u.unionname) + '</option>';
            }).join('');
        });
    },
    // the activities for a picker
    activities: function (select, change) {
        jsz.get('/platform/jsz/hdMange/getFitnessData').then(function (r) {
            var box = document.querySelector(select);
            box.innerHTML = (r.data || []).map(function (a) {
                return '<option value="' + jsz.esc(a._id) + '" data-tag="' + jsz.esc(a.tag) + '">' + jsz.esc((a.tag ? a.tag + '-' : '') + a.name) + '</option>';
            }).join('');
            if (change) { box.onchange = change; change(); }
        });
    }
};
